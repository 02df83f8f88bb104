/*
 * Describes a card-reader device model. The MODEL enum lists the built-in models with their
 * subtype codes and lazily builds one Model object per constant through get. Subclasses supply the
 * device lifecycle and capability hooks as abstract methods, and may override the optional
 * operations, whose defaults report no support. All instances share one static controller, set
 * through setController, which getTMK reads to find the current KSN. Master-key arrays are stored
 * per KSN in a map that release empties.
 */
package com.galterix.basedevice.supplicant.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 定义一个设备的功能定义。
 * */
public abstract class Model {
	private String TAG;
	
	/**
	 * 定义所有的内建机型
	 * */
	public enum MODEL {
		/**爱刷*/AISHUA(0), MPOS(0,1);
		
		/**
		 * Subtype codes given to the constructor: AISHUA has {0}, MPOS has {0,1}.
		 */
		private int[] types;
		private MODEL(int... types) {
			this.types = types;
		}
	
		private Model mod;
		/**
		 * Creates the Model on first call and caches it on the constant, so later calls return the
		 * same object.
		 */
		public Model getInstance(){
			if (mod==null){
				mod = Model.get(this);
			}
			return mod;
		}
		
		/**
		 * Tries each subtype of each constant, so "MPOS3" matches MPOS through subtype 1 and
		 * "AISHUA" matches through toString; returns null when nothing matches.
		 */
		public static MODEL getMODFromDetailModel(String detailMod){
			for (MODEL m : MODEL.values()) {
				for (int subtype : m.getModelSubTypes()) {
					if (m.getDetailedStringForSubType(subtype).equals(detailMod))
						return m;
				}
			}
			return null;
		}
		
		/**仅在初始化后有效*/
		public int getCurrentModelSubtype(){
			// Returns -1 until getInstance has created the Model.
			return mod!=null?mod.getDeviceSubType():-1;
		}
		
		public int[] getModelSubTypes(){
			return types;
		}
		
		/**仅在初始化后有效*/
		public boolean isDeviceHasHardInput() {
			return mod!=null && mod.hasHardwarePasswordPad();
		}
		
		public boolean isDevicePrintable() {
			return mod!=null && mod.isDevicePrintable();
		}
		
		/**默认false*/
		public boolean isBaseKeyInFirmware(){
			switch (this) {
			case MPOS:
				return true;
			default:
				break;
			}
			return false;
		}
		
		/**
		 * true: MAC computed with self-produced random digits<br/>
		 * (default false)
		 * */
		public boolean computingMacWithSelfRandom(){
			switch (this) {
			case AISHUA:
				return true;
			default:
				return false;
			}
		}
		
		public String toDetailedString(){
			// Before initialisation the subtype is -1, so MPOS gives "MPOS_UNKOWN" and other
			// constants give their enum name.
			return getDetailedStringForSubType(getCurrentModelSubtype());
		}
		
		public String getDetailedStringForSubType(int subtype) {
			switch (this) {
			case MPOS:
				switch (subtype) {
				case 0:
					return "MPOS2";
				case 1:
					return "MPOS3";
				default:
					return "MPOS_UNKOWN";
				}
			default:
				return toString();
			}
		}
	}

	/** 根据机型创建对应的实现 */
	private static Model get(MODEL m) {
		switch (m) {
		case AISHUA:
			return new AishuaModel(m);
		case MPOS:
			return new MPosModel(m);
		default:
			return null;
		}
	}

	/** 必须实现的初始化方法--初始化变量 */
	protected abstract void initStaticData(Handler h);

	/** 必须实现的初始化方法--创建操作句柄 */
	protected abstract void newInstance(Context ctx);
	
	/** 必须实现的退出方法--销毁操作句柄 */
	protected abstract void destroyInstance();
	
	/**必须实现的校验方法--句柄是否创建*/
	protected abstract boolean hasInstance();
	
	/**必须实现，是否需要主密钥*/
	protected abstract boolean isTMKNeeded();
	
	/**必须实现，判断设备是否正常
	 * @return true 如果设备正常
	 * */
	protected abstract boolean isReady();

	/**
	 * 必须实现的获取pin keyboard panel类型，若有硬件输入密码专业键盘，返回true;
	 * */
	protected abstract boolean hasHardwarePasswordPad();
	
	/**
	 * 必须实现的判断设备是否支持打印接口，有硬件打印，返回true;
	 * */
	protected abstract boolean isDevicePrintable();

	/**必须实现的获取设备信息*/
	protected abstract String[] getKsnAndTerminal();
	
	/**必须实现的，设备KSN长度*/
	protected abstract int getKsnLength();
	
	/**
	 * Read by MODEL.getCurrentModelSubtype; MPOS maps 0 and 1 to its detailed names.
	 */
	protected abstract int getDeviceSubType();

	/**必须实现功能，停止所有插入调用的同步操作线程*/
	protected abstract void stopAllSyncThread();
	
	/**
	 * Master-key arrays keyed by KSN; entries for several KSNs can coexist until clearTMK.
	 */
	private Map<String, String[]> tmk = new HashMap<String, String[]>();
	
	Model(MODEL mod) {
		model = mod;
		// Log tag built from the constant name, for example "C-MPOS".
		TAG  = "C-"+ mod.name();
	}
	
	private MODEL model;
	
	final void release(){
		clearTMK();
	}
	
	public final MODEL getModel(){
		return model;
	}
	
	/**
	 * Shared by every Model instance; getTMK dereferences it, so setController must run before
	 * getTMK is used.
	 */
	static protected BaseDeviceController controller;
	final static void setController(BaseDeviceController c){
		controller = c;
	}
	
	/**可以实现 处理自定义消息*/
	protected void handleMessage(Message msg){}

	/**
	 * 可以实现的复位方法
	 * */
	protected boolean reset() {return false;}

	/**
	 * 可以实现的退出方法
	 * @param currentWS {@link BaseDeviceController#getWorkState}
	 * */
	protected boolean exit(int currentWS) {return false;}
	
	/**可以实现的取加密刷卡信息*/
	protected boolean getEncCard(Object swipeMode){return false;}
	
	/**可以实现的取明文刷卡信息*/
	protected boolean getClearCard(){return false;}
	
	protected boolean getEncCardAndPswd(String title, Object swipeMode) {return false;}
	
	protected boolean startPrint(Object settings){return false;}
	
	/**可以实现的功能，返回设备电量， -1为未获取到*/
	protected int getBattery() {return -1;}

	/**可以实现的，是否需要消音-异步插入, default false*/
	protected boolean needMuteWhenUnplug() {return false;}
	
	/**可以实现的设备检测次数, 默认2次*/
	protected int getDetectCount(){return 2;}
	
	/**可以实现的方法, 默认false*/
	protected boolean setTMK(){return false;}
	
	public final void setTMK(String ksn, String[] reTmk){
		// A null KSN is ignored; a repeated KSN replaces the earlier array.
		if (ksn!=null)
			tmk.put(ksn, reTmk);
	}
	
	protected final String[] getTMK(){
		// Looks up the first element of the controller's KSN array; returns null when the
		// controller has no KSN or nothing is stored for it.
		return controller.hasKsn()?tmk.get(controller.getKsn()[0]):null;
	}
	
	final protected void clearTMK(){
		tmk.clear();
	}
	
	protected void log(String log){
		if (log!=null && BaseDeviceController.DBG)
			Log.v(TAG, log);
	}

}
