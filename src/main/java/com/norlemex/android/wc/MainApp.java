/*
 * Sets up app-wide state at startup and runs a background HandlerThread whose handler drives three
 * jobs: session expiry, keep-alive for the login session, and fetching the ad list. Sessions sit
 * in a concurrent map keyed by PREFIX plus the session id. Each session has a delayed
 * SESSION_EXPIR message that carries the session object; touching a session cancels and reposts
 * that message, so the handler drops only sessions that go unrefreshed. Keep-alive and ad requests
 * run on new threads, which reschedule by posting back to the handler. onCreate must run before
 * any static method that uses sessionHandler, agent or version.
 */
package com.norlemex.android.wc;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.AcquireAdsRequest;
import com.galterix.android.http.request.KeepAliveRequest;
import com.galterix.android.location.LocationUtil;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.BaseDeviceController;
import com.galterix.basedevice.supplicant.lib.ICommand;
import com.pellator.android.swiper.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainApp extends Application {
	public static class SessionMessageHandler extends Handler{
		public SessionMessageHandler(Looper looper,MainApp ctx){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg){
			POSSession pos;
			switch(msg.what){
			case LOGIN_SESSION_KEEPALIVE:{
				pos=HttpManager.getLoginSession();
				if(pos==null)
					break;
				// Elapsed time since an activity last left. With no activity in the stack and this
				// past leaveProgramTimeout, the login session is dropped and no further keep-alive
				// is scheduled, which ends the chain.
				long leaveTime=SystemClock.elapsedRealtime()-ItronUIBaseActivity.getLastLeaveTime();
				if(activityInStack==0&&leaveTime>leaveProgramTimeout){
					HttpManager.removeLoginSession();
					break;
				}
				log("login session keep alive sent");
				final String sid=pos.getSessionID();
				// msg.obj holds the delay used to post this message, because both
				// scheduleKeeyAlive variants pass it as both obj and delay; the failure path
				// halves it.
				final long time=(Long)msg.obj;
				Thread thread=new Thread(){
					@Override
					public void run(){
						boolean success=false;
						KeepAliveRequest keepAliveRequest=new KeepAliveRequest();
						String error=null;
						try{
							if(keepAliveRequest.request()){
								BaseConnecter.Resp resp=keepAliveRequest.getResponse();
								if(resp.success)
									success=true;
								else
									error=resp.respMsg;
							}else
								error=keepAliveRequest.getErrorMessage();
						}catch(JSONException e){
							error="会话保持系统错误";
							e.printStackTrace();
						}
						if(success){
							// Passing true also restarts the session's expiry timer. The
							// keep-alive is rescheduled only if the login session is still this
							// same object, so a logout or new login during the request does not
							// get a stale keep-alive.
							if(getSession(sid, true)==HttpManager.getLoginSession()){
								log("keep alive OK, reschedule");
								scheduleKeeyAlive();
							}
						}else{
							// On failure the retry delay halves, but never drops below
							// minSessionKeepAliveTimeout. Example: with 120000 ms before and a
							// 30000 ms minimum, retries come after 60000 ms, then 30000 ms, then
							// stay at 30000 ms. The expiry timer is not reset on this path.
							long t=time/2;
							if(t<=minSessionKeepAliveTimeout)
								t=minSessionKeepAliveTimeout;
							if(getSession(sid, false)==HttpManager.getLoginSession()){
								log(error+", reschedule keep alive in "+t/1000L+"s");
								scheduleKeeyAlive(t);
							}
						}
					}
				};
				thread.start();
				break;
			}
			case SESSION_EXPIR:
				pos=(POSSession)msg.obj;
				if(pos!=null){
					String sid=pos.getSessionID();
					pos.clear();
					// Removes the map entry and any other pending expiry message for this same
					// session object.
					session.remove(PREFIX+sid);
					removeMessages(msg.what,msg.obj);
					log("session has expired, sid="+sid);
				}
				break;
			case ACQUIRE_AD_LIST:
				Log.i(agent, "prepare download ad list");
				Thread tmpThread=new Thread(){
					public void run() {
						// changed becomes true only when the response has a banners array and a
						// login session exists. Otherwise, while logged in, the request repeats
						// every 30 s.
						boolean changed=false;
						AcquireAdsRequest adsRequest=new AcquireAdsRequest();
						try {
							if(adsRequest.request()){
								BaseConnecter.Resp resp=adsRequest.getResponse();
								if(resp.success){
									JSONArray json=resp.json.getJSONArray("banners");
									POSSession session = HttpManager.getLoginSession();
									if(session!=null && json!=null)
										changed=true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Clearing adAcquireStarted ends the loop so that startAcquireAdList can
						// start it again.
						if(changed||HttpManager.getLoginSession()==null)
							adAcquireStarted=false;
						else{
							sessionHandler.removeMessages(ACQUIRE_AD_LIST);
							sessionHandler.sendEmptyMessageDelayed(ACQUIRE_AD_LIST, 30000);
						}
					};
				};
				tmpThread.setPriority(Thread.MIN_PRIORITY);
				tmpThread.start();
				break;
			}
		}
	}
	
	private static Map<String, POSSession> session=new ConcurrentHashMap<String, POSSession>();
	private static String version,agent,productBrand;
	private static final String PREFIX="SESSION_";
	/**
	 * Values for Message.what handled by SessionMessageHandler.
	 */
	public static final int SESSION_EXPIR=0, LOGIN_SESSION_KEEPALIVE=1,ACQUIRE_AD_LIST=2;
	static Handler sessionHandler;
	private static int apilevel; 
	private static DisplayMetrics mDm;
	/**
	 * Minimum keep-alive retry delay, in milliseconds.
	 */
	static long minSessionKeepAliveTimeout; 
	private static long leaveProgramTimeout;
	/**
	 * Count of activities currently in the stack, changed by pushActivityStack and
	 * popActivityStack. Zero lets an idle login session lapse.
	 */
	private static int activityInStack;
	private HandlerThread sessionThread;
	/**
	 * True while an ad-list fetch loop is pending or running.
	 */
	static boolean adAcquireStarted;
	
	private ICommand command;

	private static void sendMessageDelayed(int what, Object obj,
			long expired) {
		Message msg=sessionHandler.obtainMessage(what, obj);
		sessionHandler.sendMessageDelayed(msg, expired);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HttpManager.createMessageManager(this);
		Resources res = getResources();
		LocationUtil.startService(this);
		version = "unkown";
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		agent = res.getString(R.string.user_agent_name, version);
		productBrand=res.getString(R.string.product_brand);
		// version becomes a format pattern whose %s getVersion fills with a lowercased OS or brand
		// name. Example: versionName "1.2" with brand "Abc" gives "Android.abc.1.2".
		version="Android.%s."+version;
		// The resource values are in seconds; multiplying by 1000L gives milliseconds in long
		// arithmetic.
		minSessionKeepAliveTimeout=res.getInteger(R.integer.min_session_keepalive_timeout_in_sec)*1000L;
		leaveProgramTimeout=res.getInteger(R.integer.leave_program_timeout_in_sec)*1000L;
		apilevel = Build.VERSION.SDK_INT;
		mDm=getResources().getDisplayMetrics();
		sessionThread=new HandlerThread(agent);
		sessionThread.start();
		// The thread must be started before getLooper, or no looper exists yet.
		sessionHandler=new SessionMessageHandler(sessionThread.getLooper(),this);
		activityInStack=0;
		command=BaseDeviceController.newCommand(null, this, "GALTERIX");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e(agent, "ready to shut down ConnectionManager due to low Memory");
		HttpManager.destroyMessageManager();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		session.clear();
		sessionHandler.removeMessages(SESSION_EXPIR);
		sessionThread.quit();
		sessionThread=null;
		HttpManager.destroyMessageManager();
		LocationUtil.stopService(this);
		activityInStack=0;
		BaseDeviceController.releaseCommand();
		command=null;
	}
	
	public ICommand getCommander(){
		return command;
	}
	
	public static String getVersion(String os){
		return String.format(version,os.toLowerCase(Locale.US));
	}
	
	public static String getVersion(){
		return String.format(version,productBrand.toLowerCase(Locale.US));
	}
	
	public static String getAgent() {
		return agent;
	}
	
	public static String getProductBrand() {
		return productBrand;
	}

	public static int getAPILevel() {
		return apilevel;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return mDm;
	}
	
	public static POSSession newSession(String sid,long expired) {
		// A negative expiry is clamped to 0, so the session is expired at the handler's next turn.
		expired=expired<0?0:expired;
		POSSession oldPos=getSession(sid);
		// Replacing an id clears the old session and cancels its expiry. Otherwise its pending
		// SESSION_EXPIR would later remove the new entry under the same key.
		if(oldPos!=null){
			oldPos.clear();
			sessionHandler.removeMessages(SESSION_EXPIR, oldPos);
		}
		POSSession s=new POSSession(sid,expired);
		session.put(PREFIX+sid,s);
		sendMessageDelayed(SESSION_EXPIR,s,expired);
		log("session has created, sid="+sid+", timeout = "+expired/1000+"s");
		return s;
	}
	
	public static void scheduleKeeyAlive() {
		POSSession pos=HttpManager.getLoginSession();
		sessionHandler.removeMessages(LOGIN_SESSION_KEEPALIVE);
		if(pos!=null){
			// The first keep-alive fires at half the session's expiry. Example: a 600000 ms expiry
			// fires after 300000 ms. The same delay rides in obj so the handler can halve it on
			// failure.
			sendMessageDelayed(LOGIN_SESSION_KEEPALIVE, pos.getExpired()/2, pos.getExpired()/2);
		}
	}
	
	/**
	 * Same as the no-argument variant but with an explicit delay. It is used for failure retries.
	 */
	static void scheduleKeeyAlive(long time) {
		POSSession pos=HttpManager.getLoginSession();
		sessionHandler.removeMessages(LOGIN_SESSION_KEEPALIVE);
		if(pos!=null)
			sendMessageDelayed(LOGIN_SESSION_KEEPALIVE, time, time);
	}

	/**
	 * Returns null for a null or unknown sid. With resetExpir, the expiry is reposted at the full
	 * getExpired() delay measured from now.
	 */
	public static POSSession getSession(String sid,boolean resetExpir) {
		POSSession pos=null;
		if(sid==null)
			return pos;
		pos=session.get(PREFIX+sid);
		if(pos==null)
			return pos;
		if(resetExpir){
			sessionHandler.removeMessages(SESSION_EXPIR, pos);
			sendMessageDelayed(SESSION_EXPIR, pos, pos.getExpired());
		}
		return pos;
	}
	
	public static POSSession getSession(String sid) {
		return getSession(sid, false);
	}
	
	public static void deleteSession(String sid){
		if(sid!=null){
			// Looks up without resetting expiry, then clears the session, removes it and cancels
			// its expiry message.
			POSSession pos=getSession(sid);
			if(pos!=null){
				pos.clear();
				session.remove(PREFIX+sid);
				sessionHandler.removeMessages(SESSION_EXPIR, pos);
			}
		}
	}

	static void log(String s) {
		if(PublicHelper.isDebug)
			Log.i(agent, s);
	}

	public static void pushActivityStack() {
		activityInStack++;
	}
	
	public static void popActivityStack() {
		activityInStack--;
	}
	
	public static void startAcquireAdList(){
		// The guard keeps a single ad fetch loop; the handler thread resets the flag when the loop
		// ends.
		if(!adAcquireStarted){
			adAcquireStarted=true;
			sessionHandler.sendEmptyMessage(ACQUIRE_AD_LIST);
		}
	}
}
