/*
 * Runs one payment request on a worker thread behind a progress dialog. The worker waits for a
 * location fix through LocationUtil, stamps the request with time, sequence number and position,
 * and sends it. When sending fails for a reason other than a connect exception, it polls the
 * transaction status. Results go through mHandler, which changes the dialog, runs the listener
 * callbacks and then clears the listener. The lock field is shared between the UI thread and the
 * worker as both the wait monitor and the cancel flag. isProcessing blocks the back key once
 * sending starts.
 */
package com.galterix.android.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.norlemex.android.wc.ItronUIBaseActivity;
import com.norlemex.android.wc.MainApp;
import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.TransStatusQueryRequest;
import com.galterix.android.location.LocationUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeController implements DialogInterface.OnKeyListener {

	private static final boolean DBG = true;
	private static final String TAG = "ConsumeController";
	
	private volatile boolean isProcessing;

	private CustomProgressDialog progressDialog;
	private BaseConnecter<?> mRequest;
	private Activity mContext;
	/**
	 * Non-null while the worker may still wait for a location; onCancel sets it to null, and so
	 * does the worker once waiting ends.
	 */
	private volatile Object lock;
	private Thread requestThread;
	private Date time;
	private Handler mHandler;
	private ConsumeResultListener listener;
	
	private Toast toast;
	
	public interface ConsumeResultListener {
		String onSucess(Date date, Object data);
		void onFailure(Date date);
	}
	
    /**
     * Notifying lock wakes a worker parked in waitForLocation early, and clearing lock stops the
     * worker's retry loop. The request shutdown and the interrupt cover a worker that is already
     * sending or polling.
     */
    public void onCancel(DialogInterface dialog) {
    	progressDialog = null;
    	Object waiting = lock;
    	if(waiting != null){
    		synchronized(waiting){
    			waiting.notify();
    		}
    		lock = null;
    	}
    	if(mRequest != null) mRequest.shutdown();
    	if(requestThread != null && requestThread.isAlive()) requestThread.interrupt();
    }
    
	private void setProgressDialogMessage(CharSequence message) {
		CustomProgressDialog dialog = progressDialog;
		if(dialog != null) dialog.setMessage(message);
	}

	public void startTrade(ConsumeResultListener outListener){
		listener = outListener;
		progressDialog = PublicHelper.getProgressDialog(mContext, "", "获取登录位置...", true, false);
		progressDialog.setOnKeyListener(this);
		lock = new Object(); // before the worker starts, so that a cancel before it runs is seen
		requestThread = new Thread(){
			@Override
			public void run() {
				boolean isOK = false;
				String msg = "";
				JSONObject json = null;
				Location l = LocationUtil.waitForLocation(lock, 15000);
				// Retries in 15-second rounds until a fix arrives or onCancel clears lock.
				while(l == null && lock != null){
					setProgressDialogMessage("获取登录位置...\n获取时间较长，返回可取消交易");
					l = LocationUtil.waitForLocation(lock, 15000);
				}
				
				if(l == null){
					// After a cancel the message is null, so the failure handler shows no toast.
					msg = lock != null ? "获取位置失败" : null;
					lock = null;
				}else{
					lock = null;
					Log.i(TAG, "location acquired from: " + l.getProvider());
					if(PublicHelper.sleep(500)){
						isProcessing = true;
						setProgressDialogMessage("位置已获取\n交易中...");
						POSSession ps = HttpManager.getLoginSession();
						if(ps != null){
							int reqNo = ps.getInt("nextReqNo", 0);
							// The current request uses reqNo and the stored counter wraps below
							// one million, so 999999 is followed by 0.
							ps.put("nextReqNo", (reqNo + 1) % 1000000);
							mRequest.setReqTime().setReqNo(reqNo).setPosition(l).remakeChecksum();
							BaseConnecter.Resp resp;
							try {
								if(mRequest.request()){
									resp = mRequest.getResponse();
									json = resp.json;
									if(resp.success){
										isOK = true;
										time = resp.time;
									}else{
										msg = resp.respMsg;
									}
								}else{
									msg = mRequest.getErrorMessage();
									if(msg != null && !mRequest.isConnectException()){
										//query result loop
										for(int iCount = 1; ; iCount++){
											if(requestThread.isInterrupted()) break;
											setProgressDialogMessage("交易等待中...");
											TransStatusQueryRequest qr = mRequest.makeTransStatusQueryRequest();
											reqNo = ps.getInt("nextReqNo", 0);
											ps.put("nextReqNo", (reqNo + 1) % 1000000);
											qr.setReqTime();
											qr.setReqNo(reqNo);
											if(qr.request()){
												BaseConnecter.Resp qresp = qr.getResponse();
												if(qresp.success){
													isOK = true;
													time = qresp.time;
													json = qresp.json;
													break;
												}else if(!"PROCESSING".equals(qresp.respCode)){
													//error
													msg = qresp.respMsg;
													break;
												}
											}
											//failure or pending
											if(iCount == 3){
												msg += "\n交易结果未知";
												break;
											}
											if(!PublicHelper.sleep(5000)) break;
										}
									}
								}
							} catch (JSONException e) {
								msg = "系统错误";
								e.printStackTrace();
							}
							mRequest = null;
						}else{
							msg = "服务超时，请重新登录";
						}
						isProcessing = false;
					}
				}
				// what 0 carries the response JSON; what 1 carries the error message, which may be
				// null.
				if(!isOK)
					mHandler.obtainMessage(1, msg).sendToTarget();
				else
					mHandler.obtainMessage(0, json).sendToTarget();
			}
		};
		requestThread.start();
	}

	public ConsumeController(Activity context, final BaseConnecter<?> request){
		mContext = context;
		mRequest = request;
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 0:{
						// The dialog is dismissed only when a payload arrived, and a non-null
						// string returned by the listener is shown as a toast.
						if(progressDialog != null && msg.obj != null){
			    			progressDialog.dismiss();
			    			progressDialog = null;
						}
						if(listener != null){
							String res = listener.onSucess(time, msg.obj);
			    			if(res != null) showToast(res);
						}
		    			break;
					}
					case 1:{
						if(progressDialog != null){
			    			progressDialog.cancel();
			    			String error = (String)msg.obj;
			    			if(error != null) showToast(error);
						}
						if(listener != null) listener.onFailure(time);
		    			break;
					}
				}
				// Clearing the listener means each startTrade reports at most once.
				listener = null;
			}
		};
	}
    
	
    @Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Always consumes the back key: while sending it only warns, otherwise it cancels both the
		// dialog and the trade. Other keys pass through.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isProcessing){
				showToast("不能中止交易");
			}else{
				dialog.cancel();
				onCancel(dialog);
			}
		}else{
			ret = false;
		}
		return ret;
	}

	private void showToast(CharSequence msg){
    	// Cancelling the previous toast makes the new one replace it at once instead of queueing
    	// behind it.
    	if(toast != null) toast.cancel();
        toast = Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void startVoucher(Class<?> target, String[] msg, boolean isCopy){
    	startVoucher(target, msg, isCopy, false);
    }
    
    public void startVoucher(Class<?> target, String[] msg, boolean isCopy, boolean forResult){
		Intent i = new Intent(mContext.getApplicationContext(), target);
    	i.putExtra("isPrint", isCopy);
		// The message array is stored under the target class name, in a session keyed by the
		// target's hash code. This activity is then finished.
		POSSession s = MainApp.newSession(String.valueOf(target.hashCode()), 5000);
		s.put(target.getName(), msg);
		// forResult requires mContext to be an ItronUIBaseActivity.
		if(forResult)
			((ItronUIBaseActivity)mContext).startResponseActivity(i);
		else
			mContext.startActivity(i);
		mContext.finish();
    }

    public void startPrint(Class<?> target, String[] msg){
    	Intent i = new Intent(mContext, target);
		POSSession s = MainApp.newSession(String.valueOf(target.hashCode()), 5000);
		s.put(target.getName(), msg);
		mContext.startActivity(i);
		mContext.finish();
    }
    
}
