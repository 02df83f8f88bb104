/*
 * Adapts the SwiperCtrl card reader to Model. initStaticData builds a listener that turns reader
 * callbacks into controller events, card data and work-state changes; newInstance then creates the
 * reader with that listener. isReady starts device detection and blocks on detectLock until a
 * callback reports an outcome. The KSN is read on a SyncThread with a three-second limit, which
 * stopAllSyncThread can cut short.
 */
package com.galterix.basedevice.supplicant.lib;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.prilero.palmpay.hwabstract.LogUtil;
import com.prilero.palmpay.hwabstract.SwiperCtrl;
import com.prilero.palmpay.hwabstract.SwiperCtrl.SwiperCtrlListener;
import com.prilero.palmpay.hwabstract.SwiperCtrl.SwiperCtrlState;

public class ZFShuaModel extends Model {
	static {
		// Copies the debug flag to the library's logger once, when the class loads.
		LogUtil.debugFlag = BaseDeviceController.DBG;
	}
	/**
	 * Kept in a field so stopAllSyncThread can stop a pending KSN read.
	 */
	private SyncThread<String> syncThread;
	private static final long DETECT_TIMEOUT = 30*1000l;
	private SwiperCtrl cs;
	private SwiperCtrlListener swiperListener;
	private long lastDetectTime;
	/**
	 * Set true when detection starts and false on the unplug callback; passed to release when the
	 * reader is destroyed.
	 */
	private boolean plugged;
	private int battery = -1;
	
	private Object detectLock = new Object();
	/**
	 * Set by notifyDetectLock, so an outcome that comes before isReady waits still ends the wait.
	 */
	private boolean detectNotified;
	
	ZFShuaModel(MODEL m) {
		super(m);
	}
	
	/**
	 * The flag is set under the lock, so an outcome that arrives before isReady starts waiting
	 * still ends its wait.
	 */
	private void notifyDetectLock(){
		synchronized (detectLock) {
			detectNotified = true;
			detectLock.notify();
		}
	}
	
	private SwiperCtrlState mStatus = SwiperCtrlState.STATE_NONE;
	/**
	 * Keeps the first 12 characters, matching getKsnLength; null and shorter strings are returned
	 * unchanged.
	 */
	private String processKSN(String k) {
		if (k!=null){
			if (k.length()>12)
				return k.substring(0, 12);
		}
		return k;
	}
	
	/**
	 * Synchronized with getBattery because the detection callback writes this value while other
	 * threads read it.
	 */
	private synchronized void setBattery(int bat){
		this.battery = bat;
	}

	@Override
	protected void initStaticData(Handler h) {
		swiperListener = new SwiperCtrlListener() {
			
			@Override
			public void onTimeout() {
				log("onTimeout");
				if (controller.driverOnButBusy()){
					switch (controller.getWorkState()) {
					// Card-reading states report a card timeout and pop an empty card box; other
					// states report a timeout error string.
					case BaseDeviceController.WORK_STATE_GET_ENC_CARD:
					case BaseDeviceController.WORK_STATE_GET_CLEAR_CARD:
					case BaseDeviceController.WORK_STATE_GET_ENC_CARDPSWD:
						
						controller.tellOuterListener(BaseDeviceController.EVENT_CARD_TIMEOUT);
						controller.popCardBoxWithArgs();
						break;
					default:
						controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR,"超时错误");
						break;
					}
					controller.setIdleWorkState();
				}
			}
			
			@Override
			public void onStatusChange(SwiperCtrlState status) {
				log("swiper changed state="+status);
				mStatus=status;
				if(mStatus == SwiperCtrlState.STATE_NONE){
					log("等待设备中");
				}else if(mStatus == SwiperCtrlState.STATE_DETECTING){
					log("设备检测中");
				}else if(mStatus == SwiperCtrlState.STATE_IDLE){
					// The idle state counts as a detection outcome and ends isReady's wait.
					notifyDetectLock();
					controller.setIdleWorkState();
					log("设备空闲中");
				}else if(mStatus == SwiperCtrlState.STATE_PROCESSING){
					controller.tellOuterListener(BaseDeviceController.EVENT_READY_TO_SWIPE);
					controller.tellOuterListener(BaseDeviceController.EVENT_SWIPE_START);
					log("操作处理中");
				}
			}
			
			@Override
			public void onPassKeyWriteResult(int result) {
				log("key write result="+result);
			}
			
			@Override
			public void onPassKeyReadResult(int result, String byte2hex) {
				log("key read result="+result+",str="+byte2hex);
			}
			
			@Override
			public void onPassKeyLosed(String ksn) {
				log("losed ksn="+ksn);
			}
			
			@Override
			public void onPoseeyUnPlugged() {
				log("internal unplugged");
				plugged = false;
				notifyDetectLock();
			}
			
			@Override
			public void onPoseeyPlugged() {
				log("internal plugged");
			}
			
			@Override
			public void onNoPoseeyDetected() {
				log("no swiper detected");
				notifyDetectLock();
			}
			
			@Override
			public void onInterrupted() {
				log("onInterrupted todo");
			}
			
			@Override
			public void OnBootTimeout() {
				log("onBootTimeout");
				long current = SystemClock.elapsedRealtime();
				// Signals failure only while still detecting and more than 30 s after the last
				// detect time; with the wait starting at time 0, a boot timeout at 10 s is
				// ignored, while one at 31 s releases the wait and resets the timestamp.
				if (mStatus == SwiperCtrlState.STATE_DETECTING && (current - lastDetectTime) > DETECT_TIMEOUT) {
					lastDetectTime = current;
					log("Fail to detect swiper");
					notifyDetectLock();
				}
			}
			
			@Override
			public void onGetXSSTrackInfoComplete(String ksn, String randomNumber, String encrypTrack, int len1, int len2,
					int len3, String maskedPAN, String expiryDate) {
				log("card decoded");
				if (controller.driverOnButBusy()){
					// Passes the truncated KSN, encrypted track, masked PAN, expiry date and
					// random number; when the driver is not busy, an empty card box is popped
					// instead.
					controller.popCardBoxWithArgs(null,
							processKSN(ksn),
							encrypTrack,
							maskedPAN
							, expiryDate
							, null
							, randomNumber
							, null
							);
				} else {
					controller.popCardBoxWithArgs();
				}
				controller.setIdleWorkState();
			}
			
			@Override
			public void onGetXSSPanComplete(String ksn, String randomNumber, String encryData, String maskedPAN, String expiryDate) {
				log("pan decoded");
				if (controller.driverOnButBusy()){
					controller.popCardBoxWithArgs(null,
							processKSN(ksn),
							encryData,
							maskedPAN
							);
				} else {
					controller.popCardBoxWithArgs();
				}
				controller.setIdleWorkState();
			}
			
			@Override
			public void onError(int code, String msg) {
				log("onError code="+code+" msg="+msg);
				if (controller.driverOnButBusy()){
					switch (code) {
					case 1:
					case 0x13:
					case 0x20:
					case 0x21:
						controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR,msg);
						break;
					// Code 0x14 reports a decode error and then falls into the 0xff branch, so it
					// also pops the card box and goes idle; codes 1, 0x13, 0x20 and 0x21 only
					// report the message.
					case 0x14:
						controller.tellOuterListener(BaseDeviceController.EVENT_DECODE_ERROR_STR,msg);
					case 0xff :
						controller.popCardBoxWithArgs();
						controller.setIdleWorkState();
						break;
					default:
						break;
					}
				}
			}
			
			@Override
			public void onDetectingPoseey() {
				log("internal detecting swiper");
			}
			
			@Override
			public void onDetectedComplete(String bat) {
				log("OK battery = "+bat);
				try {
					// A non-numeric battery string leaves the -1 that isReady set; the wait is
					// released either way.
					setBattery(Integer.valueOf(bat));
				} catch (Exception e) { }
				notifyDetectLock();
			}
			
			@Override
			public void onDesPinComplete(String pin, String info) {
				log("pin done");
			}
		};
	}
	
	@Override
	protected void newInstance(Context ctx) {
		log("new instance");
		// swiperListener is assigned only in initStaticData, so that must run first for callbacks
		// to reach the controller.
		cs = new SwiperCtrl(ctx, swiperListener);
	}
	
	@Override
	protected void destroyInstance() {
		log("destroy");
		if (cs!=null){
			cs.release(plugged);
			cs=null;
		}
	}

	@Override
	protected boolean hasInstance() {
		return cs!=null;
	}
	
	@Override
	protected boolean isReady() {
		log("isReady");
		if (cs!=null){
			// Clears the battery reading before a new detection so that an earlier value is not
			// reported.
			plugged = true;
			setBattery(-1);
			detectNotified = false;
			int r = cs.startDetectDevice();
			// Retries every 100 ms while the controller reports the device plugged in and
			// detection fails to start; once it is unplugged, the method falls through to false.
			while (controller.isPlugged() && r<0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) { }
				detectNotified = false;
				r = cs.startDetectDevice();
			}
			log("start detect device = "+r);
			if (r>=0) {
				log("start detecting");
				synchronized (detectLock) {
					try {
						log("wait result");
						lastDetectTime = SystemClock.elapsedRealtime();
						// No timeout here; only a callback that calls notifyDetectLock, before or
						// during this wait, ends it.
						while (!detectNotified)
							detectLock.wait();
					} catch (Exception e) {
						return false;
					}
					// Reached after any notifying callback, whether success or failure, so the
					// reader's own plug check decides the result.
					boolean p = cs.isPoseey();
					log("state = "+p);
					return p;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean isTMKNeeded() {
		return false;
	}

	@Override
	protected String[] getKsnAndTerminal() {
		syncThread = new SyncThread<String>() {
			
			@Override
			protected String run(){
				return processKSN(cs.getSwiperKsn());
			}
		};
		// Three-second limit; on timeout the array holds a single null.
		String ksn = syncThread.makeSyncThread(3000l);
		syncThread = null;
		return new String[]{ksn};
	}

	@Override
	protected int getKsnLength() {
		return 12;
	}

	@Override
	protected synchronized int getBattery() {
		return battery;
	}

	@Override
	protected boolean isDevicePrintable() {
		return false;
	}
	
	@Override
	protected boolean hasHardwarePasswordPad() {
		return false;
	}
	
	@Override
	protected int getDeviceSubType() {
		return 0;
	}

	@Override
	protected boolean needMuteWhenUnplug() {
		return true;
	}
	
	@Override
	protected int getDetectCount() {
		// One detection attempt instead of the default two.
		return 1;
	}
	
	@Override
	protected boolean reset() {
		try {
			// When plugged in and busy, stops the swipe and pops an empty card box; when
			// unplugged, stops a pending KSN read. Exceptions are printed and true is still
			// returned.
			if (controller.isPlugged()){
				if (controller.driverOnButBusy()){
					log("stopCSwiper");
					cs.stopCSwiper();
					controller.popCardBoxWithArgs();
				}
			} else {
				stopAllSyncThread();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected boolean getEncCard(Object swipeMode) {
			// Uses swipe mode 1, while getClearCard uses mode 0; returns false only if starting
			// the swipe throws.
			boolean r = true;
		try {
			cs.startXSSSwiper(1);
		} catch (Exception e) {
			log(e.toString());
			r = false;
		}
		return r;
	}
	
	@Override
	protected boolean getClearCard() {
		boolean r = false;
		try {
			cs.startXSSSwiper(0);
			r = true;
		} catch (Exception e) {
			log(e.toString());
		}
		return r;
	}
	
	@Override
	protected void stopAllSyncThread() {
		if(syncThread!=null){
			syncThread.stop();
			syncThread = null;
		}
	}
}
