/*
 * Base activity for card-reader screens. onCreate builds a DeviceInterface as mDevice, takes the
 * shared commander from MainApp and creates an API3_CallbackListener, which subclasses attach with
 * initAPI3 and detach with deleteAPI3. The listener checks the model and KSN when a device
 * appears, then turns device events into the overridable on* hooks, which only log here.
 * Subclasses drive the reader through mDevice, which calls the same commander, and read the last
 * swiped card from ci. The helper methods pick drawables from the detected model and its subtype.
 */
package com.norlemex.android.wc;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.galterix.android.utils.CardInfo;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.BaseDeviceController;
import com.galterix.basedevice.supplicant.lib.ICommand;
import com.galterix.basedevice.supplicant.lib.IUIListener;
import com.galterix.basedevice.supplicant.lib.Model;
import com.pellator.android.swiper.R;

public abstract class ItronBaseActivity extends Activity {
	private static final String TAG = "ItronBaseActivity";	
	private static final boolean DBG = PublicHelper.isDebug;
	/**
	 * Default vibration length, used when vibrate gets 0 and after each card result.
	 */
	private static final int T_SUCCESS = 150;
	private ICommand command;
	/**
	 * Last CardInfo from an EVENT_CARDBOX event; null until a card is read, and cleared in
	 * onDestroy.
	 */
	protected CardInfo ci;
	protected ItronBaseInterface mDevice;
	private IUIListener stateChangedListener;
	private TestListener ksnTestListener = null; // 用于判断设备号是否有效
	private TestListener modelTestListener = null; // 用于判断设备型号是否有效
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice = new DeviceInterface();
		command = getMainApp().getCommander();
		stateChangedListener = new API3_CallbackListener();
	}
	
	protected MainApp getMainApp() {
		return (MainApp) getApplication();
	}
	
	protected void vibrate(int time) {
		// A time of 0 means the default, so vibrate(0) vibrates for 150 and vibrate(400) for 400.
		int vTime = time==0?T_SUCCESS:time;
		Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);    
		vibrator.vibrate(vTime);	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With command cleared below, later initAPI3 and deleteAPI3 calls do nothing because of
		// their null checks.
		mDevice = null;
		stateChangedListener = null;
		command = null;
		ci = null;
		ksnTestListener = null;
	}
	
    /**
     * Hooks called from API3_CallbackListener; each only logs here, so subclasses override the
     * ones they need.
     */
    public void onPlugin() {Log.v(TAG,"plugin");}
    public void onPlugout() {Log.v(TAG,"plugout");}
    public void onDeviceDetecting() {Log.v(TAG,"deviceDetecting");}
    public void onDeviceInvalid() {Log.v(TAG,"deviceDetectedKsnInvalid");}
    public void onDeviceKsnError() {Log.v(TAG,"deviceKsnError");}
    public void onModelChange(Model.MODEL model) {Log.v(TAG,"device model change to "+(model==null?"all":model));}
    public void onSwiperReady() {Log.v(TAG,"swiper ready");}
    public void onDecodingStart() {Log.v(TAG,"decodingStart");}
    /** 刷卡成功	 */
    public void onComplete(String maskedCardNumber) {Log.v(TAG,"card = " + maskedCardNumber);} 
    public void onError(String error) {Log.v(TAG,"error = "+error);}       
    public void onSwipeRetry() {Log.v(TAG,"swipe fail");}
    public void onDecodeError(String errString) {Log.v(TAG,"decode error="+errString);}
    public void onSwiping() {Log.v(TAG,"swiping");}        
    public void onWaitingCard() {Log.v(TAG,"wait for card swipe");}
    public void onPrintResult(String result) {Log.v(TAG,"print result="+result);}
	
	protected void initAPI3() {
		if (command != null) {
			if (DBG) Log.v(TAG,"initAPI3");
			command.registerListener(stateChangedListener);
		}
	}
	
	/**
	 * exitnow passes 0 to unRegisterListener, otherwise 3000.
	 */
	protected void deleteAPI3(boolean exitnow) {
		if (command != null) {
			if (DBG) Log.v(TAG,"deleteAPI3");
			if (exitnow) 
				command.unRegisterListener(0);
			else
				command.unRegisterListener(3000);
		}
	}
	
	/**
	 * Builds a drawable name from the model and mode and resolves it in this package. AISHUA with
	 * mode "on" gives ind_1_on, MPOS subtype 0 gives ind_2_on and subtype 1 gives ind_3_on. No
	 * model, another subtype or a missing drawable leaves 0, since getIdentifier returns 0 when no
	 * resource matches.
	 */
	protected int getIndicatorResId(String mode) {
		int resId = 0;
		String pkg = getPackageName();
		if (command.getModel()!=null) {
			switch (command.getModel()) {
				case AISHUA :
					resId = getResources().getIdentifier("ind_1_" + mode, "drawable", pkg);
					break;
				case MPOS :
					if (command.getModel().getCurrentModelSubtype() == 0) {
						resId = getResources().getIdentifier("ind_2_" + mode, "drawable", pkg);
					} else if (command.getModel().getCurrentModelSubtype() == 1) {
						resId = getResources().getIdentifier("ind_3_" + mode, "drawable", pkg);
					}
					break;
			}
		} 
		return resId;
	}
	
	/**
	 * Picks the connected or disconnected image by status. MPOS subtypes 0 and 1 get their own
	 * pair, and every other case, including no detected model, falls back to the hud_square pair.
	 */
	protected int getToastResId(boolean status) {
		int resId = R.drawable.hud_square_connected;
	 	if (command.getModel() == null) {
	 		resId = status ? R.drawable.hud_square_connected : R.drawable.hud_square_disconnected;
	 	} else {
	 		switch (command.getModel()) {
			case MPOS :
				if (command.getModel().getCurrentModelSubtype() == 0) {
					resId = status ? R.drawable.unprintable_connected : R.drawable.unprintable_disconnected;
				} else if (command.getModel().getCurrentModelSubtype() == 1) {
					resId = status ? R.drawable.printable_connected : R.drawable.printable_disconnected;
				} else {
					resId = status ? R.drawable.hud_square_connected : R.drawable.hud_square_disconnected;
				}
				break;
			case AISHUA:
				resId = status ? R.drawable.hud_square_connected : R.drawable.hud_square_disconnected;
				break;
			default:
				resId = status ? R.drawable.hud_square_connected : R.drawable.hud_square_disconnected;
				break;
	 		}
	 	}
		return resId;
	}
	
	/** 硬件事件回调监听处理类 */
	class API3_CallbackListener implements IUIListener {
		public void onDeviceLoading() {onDeviceDetecting();} // 设备检测中	
		/**
		 * Checks the model first and then the KSN. Either check is skipped when its listener or
		 * value is absent, and the device then counts as plugged in.
		 */
		public void onDevicePresent() {			
			String[] info = command.getKsn();
			String ksn = info[0];
			boolean modelValid = true;
			
			// 验证机器类型
			if (modelTestListener==null || command.getModel()==null)
				modelValid = true;
			else
				modelValid = modelTestListener.test(command.getModel().toString());
			
			// 验证KSN
			if (!modelValid)
				onDeviceFailure();
			else if (ksnTestListener==null || ksn==null)
				onPlugin();
			else if(ksnTestListener.test(ksn)){
				// When the KSN info has a second element, its first four characters must match the
				// mpos_product string. In debug builds the prefix 0019 is also accepted, with a
				// toast; any other prefix is reported as a failure.
				if(info.length >1){
					String ter = info[1];
					if(ter != null && ter.substring(0, 4).equals(getString(R.string.mpos_product))){
						onPlugin();
					}else if(PublicHelper.isDebug && ter != null && ter.substring(0, 4).equals("0019")){
						onPlugin();
						Toast.makeText(getApplicationContext(), "神州卡盟产品只有测试环境可用", Toast.LENGTH_SHORT).show();
					}else{
						onDeviceFailure();
					}
				}else{
					onPlugin();
				}
				
			}else
				onDeviceKsnError();
						
		}
		public void onDeviceOffline() {onPlugout();} // 设备断开
		/**
		 * Reaches the same invalid-device hook as a failed model check.
		 */
		public void onDeviceFailure() {	onDeviceInvalid();}

		// 设备事件回调处理方法
		public void onHandleEvent(int evt, Object obj) {
			// Picks the fallback argument for events that may carry a payload, and the form of the
			// log line written after every event.
			boolean nulObj = obj==null;
			switch (evt) {
				case BaseDeviceController.EVENT_SWIPING :
					onSwiping(); break;					
				case BaseDeviceController.EVENT_CARDBOX :	
					// A null payload reports onComplete(null), leaves ci unchanged and skips the
					// vibration.
					if (nulObj) onComplete(null);
					else {
						ci = (CardInfo) obj;
						// A null card number on a device with a hard keypad is reported as XXXX,
						// so the hook still receives a value.
						if (ci.getCard(true) == null && mDevice.isDeviceHasHardInput()) {
							onComplete("XXXX");
						} else {
							onComplete(ci.getCard(true));
						}
						vibrate(T_SUCCESS);
					}
					break;
				case BaseDeviceController.EVENT_BUSY :
					onError("请稍后"); break;
				case BaseDeviceController.EVENT_NOT_SUPPORTED :
					onError("不支持的操作"); break;
				case BaseDeviceController.EVENT_SWIPE_RETRY :
					onSwipeRetry(); break;    	
				case BaseDeviceController.EVENT_DECODE_ERROR_STR :
					if (nulObj) onDecodeError("刷卡终止");
					else onDecodeError(obj.toString());		
					break;
				case BaseDeviceController.EVENT_CARD_TIMEOUT :
					onError("刷卡超时"); break;
				case BaseDeviceController.EVENT_DECODE_START :
					onDecodingStart(); break;
				case BaseDeviceController.EVENT_ERROR_STR :
					if (nulObj) onError("未知错误");
					else onError(obj.toString()); break;	
				case BaseDeviceController.EVENT_READY_TO_SWIPE :
					onSwiperReady(); break;
				case BaseDeviceController.EVENT_NOT_READY :
					onError("刷卡器未准备好"); break;
				case BaseDeviceController.EVENT_SWIPE_START :
					onWaitingCard(); break;
				case BaseDeviceController.EVENT_PRINT :
					if (nulObj) onPrintResult(null);
					else onPrintResult(obj.toString());break;
				// Unknown events reach no hook but are still logged below.
				default:
					break;			
			}
			if (nulObj) Log.i(TAG, "event=" + evt);
			else Log.i(TAG, "event=" + evt + " obj=" + obj);
		}
		
		/** 当前设备型号改变监听器 */
		public void onDeviceChanged(boolean fromIdel) {
			onModelChange(command.getModel());
		}
	}

	/**
	 * Every operation delegates to the activity's command, so this must only be used between
	 * onCreate and onDestroy.
	 */
	protected class DeviceInterface implements ItronBaseInterface {	
		/** 判断是否已识别出当前设备型号 */
		private boolean hasModel() {return command.getModel()!=null;}				
		/**
		 * Both capability checks answer false until a model has been detected.
		 */
		public boolean isDevicePrintable() {return hasModel() && command.getModel().isDevicePrintable();}
		public boolean isDeviceHasHardInput() {return hasModel() && command.getModel().isDeviceHasHardInput();}
		/**
		 * The device is in test (detection) mode while its driver is loading.
		 */
		public boolean isDeviceTesting() {return command.getDeviceState() == BaseDeviceController.DEVICE_STATE_LOADING;}
		public boolean computingMacWithSelfRandom() {return command.getModel().computingMacWithSelfRandom();}
		/** 开始刷卡，带密码键盘的设备同时获取用户输入密码 */
		public boolean startSwipe(String random, String cash) {
			if (DBG) Log.v(TAG,"startSwipe API3");
			// Only an idle reader accepts the request. A keypad device reads the card together
			// with the PIN for the amount, and others read the encrypted track. The return value
			// only says whether the request was issued.
			if (command.isIdleWorkState()) {
				if (isDeviceHasHardInput()) command.getEncCardAndPswd(cash,random,CardInfo.class);
				else command.getEncCardTrack(random, CardInfo.class);
				return true;
			} return false;
		}
		
		/** 获取所刷卡的卡号 */
		public boolean getBankCard() {
			if (DBG) Log.v(TAG,"getBankCard API3");
			if (command.isIdleWorkState()) {
				command.getClearCardNo(CardInfo.class);
				return true;
			} return false;
		}
		
		/** 开始打印 */
		public boolean startPrint(String[] content, int num) {
			if (DBG) Log.v(TAG,"startPrint API3");
			if (command.isIdleWorkState()) {
				command.startPrint(content, num); 
				return true;
			} return false;
		}
		
		/** 重置相关设备命令 */
		public void exitCommand() {command.reset();}
		/**
		 * The listener is read on the next onDevicePresent; passing null turns that check off.
		 */
		public void setKsnTestListener(TestListener listener) {ksnTestListener = listener;}
		public void setModelTestListener(TestListener listener) {modelTestListener = listener;}
		
		/** 获取当前连接上设备的KSN串号长度 */
		public int getKsnLength() {return command.getKsnLength();}
		
		public boolean setModel(Model.MODEL model) {return command.reDetectModel(model);}
	}

}
