/*
 * Drives an audio-jack card reader by sending commands through the shared AtCmd object and turning
 * its replies into listener callbacks. deviceRspCallback receives each reply, repacks its payload
 * into a Bundle and posts it to a main-looper Handler. That Handler updates the state and calls
 * the single static SwiperCtrlListener. Public operations (startXSSSwiper, desPin, readDeskey,
 * writeDeskey, clearDeskey) need a ready device in STATE_IDLE. Each one moves to STATE_PROCESSING,
 * arms a timeout timer and then sends a command; the matching reply or the timeout returns the
 * state to IDLE. Headset plug events start detection: a frequency/volume pair saved in poseey.txt
 * is reused when present, otherwise calibration runs, and a static one-shot timer plus handler2
 * retry once before reporting a boot timeout. Most fields are static, so every instance shares the
 * device state, the listener and the command object.
 */
package com.prilero.palmpay.hwabstract;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor overwrites the static listener and the static AtCmd reply listener, so the most
 * recently constructed instance receives every callback, including those caused by calls on older
 * instances.
 */
public class SwiperCtrl {

	/**
	 * Every listener call made in this class runs on the main thread, because the calls only come
	 * from handler or handler2, both bound to the main looper.
	 */
	public interface SwiperCtrlListener {
		public void onStatusChange(SwiperCtrlState newState);
		public void onPassKeyWriteResult(int result);
		public void onPassKeyReadResult(int result, String poseeyKey);
		/**
		 * All strings are hex text from Convert.bytesToHexString except strMarkedPan, which is
		 * built directly from the raw bytes. track2Len and track3Len come from signed bytes, and
		 * the only call here passes flag as 0.
		 */
		public void onGetXSSTrackInfoComplete(String strKSN, String strRandom,
				String strTracksCryptData, int flag, int track2Len, int track3Len,
				String strMarkedPan,String strDate);
		public void onDesPinComplete(String random, String pin);
		public void onGetXSSPanComplete(String strKSN, String strRandom,
				String strPanCryptData, String strMarkedPan,String strDate);
		public void onPoseeyUnPlugged();
		public void onError(final int errorCode, final String msg);
		public void onTimeout();
		public void onNoPoseeyDetected();
		public void onPoseeyPlugged();
		public void onDetectingPoseey();
		public void onInterrupted();
		public void OnBootTimeout();
		/**
		 * Receives the hex PSAM card number when the ready reply carries a lose-key byte equal to
		 * 0x01.
		 */
		public void onPassKeyLosed(String ksn);
		/**
		 * strBattery is the battery byte formatted with "%02d", so a byte of 7 arrives as "07".
		 */
		public void onDetectedComplete(String strBattery);
	}

	/**
	 * NONE holds before detection and after unplug, DETECTING after a plug event, IDLE once the
	 * ready reply arrives, and PROCESSING while a command is outstanding. startDetectDevice also
	 * accepts STATE_MAX as a starting point.
	 */
	public enum SwiperCtrlState{
		STATE_NONE,
		STATE_DETECTING,
		STATE_IDLE,
		STATE_PROCESSING, STATE_MAX
	}

	private static final String TAG = "palmpay";

	/**返回结果类型*/
	public static final int RET_RESULT_SUCCESS = 0;
	public static final int RET_RESULT_NO_PSAM = 1;
	public static final int RET_RESULT_PSAM_NO_POWER = 2;
	public static final int RET_RESULT_PSAM_INIT_ERR = 3;
	public static final int RET_RESULT_PSAM_SELECT_DF_ERR = 4;
	public static final int RET_RESULT_PSAM_AUTH_ERR = 5;
	public static final int RET_RESULT_PSAM_DES_PIN_ERR = 6;
	public static final int RET_RESULT_PSAM_DES_DATA_ERR = 7;
	public static final int RET_RESULT_PSAM_CAL_MAC_ERR = 8;
	public static final int RET_RESULT_PSAM_READ_FILE_ERR = 9;
	public static final int RET_RESULT_PSAM_NO_RESPONSE = 10;
	public static final int RET_RESULT_PSAM_CMD_EXEC_ERR = 11;
	public static final int RET_RESULT_PSAM_UPDATE_RECORD_ERR = 12;
	public static final int RET_RESULT_PSAM_READ_AUTH_KEY_ERR = 13;
	public static final int RET_RESULT_NO_TKEY = 14;
	public static final int RET_RESULT_TKEY_INIT_ERR = 15;
	public static final int RET_RESULT_TKEY_SELECT_DF_ERR = 16;
	public static final int RET_RESULT_TKEY_CHECK_PIN_ERR = 17;
	public static final int RET_RESULT_TKEY_GET_AUTH_KEY_ERR = 18;
	public static final int SC_INIT_DES_ERROR = 19;
	public static final int RET_RESULT_MSR_ERR = 20;
	public static final int SC_DES_ERROR = 21;
	public static final int SIM_TIMEOUT = 22;
	public static final int SIM_CHECKERR = 23;
	public static final int SIM_CMD_NO_SUPPORT = 24;
	public static final int SIM_CMD_NO_SUCCESS = 25;
	public static final int SIM_KEYINDEX_ERR = 26;
	public static final int SIM_WKEY_NO_UPDATE = 27;
	public static final int SIM_MKEY_NO_UPDATE = 28;
	public static final int SIM_WKEY_CHK_ERR = 29;
	public static final int SIM_MKEY_CHK_ERR = 30;

	/**
	 * Private message codes for the main handler; 20 to 26 do not overlap the public 3 to 12
	 * group, so both groups can share one switch.
	 */
	private static final int MSG_READPOSSEY_KEY = 23;

	private static final int MSG_ONNOPOSSEY = 24;
	private static final int MSG_ONSTATE_CHANGE = 25;
	private static final int MSG_ONEOERR = 26;

	public static final int MSG_POSEEY_PLUGGED = 3;
	public static final int MSG_POSEEY_UNPLUGGED = 4;
	public static final int MSG_POSEEY_READY = 5;
	public static final int MSG_POSEEY_DETECT_TIMEOUT = 20;
	private static final int MSG_SWIPER_TIMEOUT = 21;
	private static final int MSG_SETPOSSEY_KEY = 22;

	/**
	 * mDesType selects the route of an AT_ENCRYPT reply: DES_TYPE_MAC goes to
	 * MSG_CAL_MAC_COMPLETE, while DES_TYPE_PIN and DSS_PIN_TRANSMISSION_BY_RSA go to
	 * MSG_DES_PIN_COMPLETE.
	 */
	private static final int DES_TYPE_PIN = 0;
	private static final int DES_TYPE_MAC = 2;
	private static final int DSS_PIN_TRANSMISSION_BY_RSA = 4;

	public static final int MSG_GET_MSR_COMPLETE = 6;
	public static final int MSG_GET_PAN_COMPLETE = 7;
	public static final int MSG_GET_MSR_DES_COMPLETE_1 = 8;
	public static final int MSG_GET_MSR_DES_COMPLETE_2 = 9;
	public static final int MSG_DES_PIN_COMPLETE = 10;
	public static final int MSG_CAL_MAC_COMPLETE = 11;
	
	public static final int MSG_CANCEL_CMD_COMPLETE = 12;

	/** 刷卡请求类型 */
	public static final int SWIPER_GET_PAN = 0;
	public static final int SWIPER_GET_TRACKS = 0;
	public static final int SWIPER_GET_ENCRYP_TRACKS = 1;
	public static final byte RECV_AUDIO_LEVEL = 30;
	/**有线音量*/
	private static byte sendVolumePercent = 7;	//10-0
	/**接收音量默认值30*/
	private static byte recvAudioLevel = 30;

	/**
	 * Only CHANGE_FREQUENCY_TIME_8K is used for scheduling here, so the detection timer always
	 * fires 8000 ms after it is started.
	 */
	public static final int CHANGE_FREQUENCY_TIME_FIRST = 8000;
	public static final int CHANGE_FREQUENCY_TIME = 15000;
	public static final int CHANGE_FREQUENCY_TIME_8K = 8000;

	/**自适应标志位*/
	private static boolean autoAdapterFlag = false;
	/**
	 * Set true by the plug event; isPoseeyPlugged only becomes true once the ready reply arrives,
	 * and the public operations check isPoseeyPlugged.
	 */
	static boolean poseeyPlugged = false;
	public static boolean firstAdaptVolume = false;

	private byte[] pinDesBefore;
	/**
	 * Filled from an AT_GET_RSA_KEY reply. N has 33 bytes, and its leading 0x00 makes BigInteger
	 * read the 32-byte modulus as positive.
	 */
	private byte[] rsaPublicKeyN = null;
	private byte[] rsaPublicKeyE = null;

	private static byte mDesType = DES_TYPE_PIN;

	/**
	 * The command object shared by all instances; reset, close and close2 call methods on it
	 * without a null check, so the constructor must have run first.
	 */
	private static AtCmd mCmd = null;

	private static AudioManager am = null;
	/**
	 * -1 means no user volume is saved. setMusicVolume(true, ...) saves the current nonzero level
	 * only once, and setMusicVolume(false, ...) restores it and resets the field to -1.
	 */
	private static int musicVolume = -1;
	private static Timer changeFrequencyTimer = null;
	private static TimerTask changeFrequencyTimerTask = null;
	/**
	 * Counts expiries of the frequency timer; it is reset on unplug and on release, so each new
	 * plug gets a fresh retry before boot timeout.
	 */
	private static int detectedTimeoutCount = 0;
	/**
	 * True when poseey.txt did not exist at plug time, meaning no saved frequency and volume and
	 * therefore calibration is needed.
	 */
	private static boolean isFirstPlugged = false;
	private static SwiperCtrlState state = SwiperCtrlState.STATE_NONE;

	private static boolean isPoseeyPlugged = false;

	private static SwiperCtrlListener poseeyCtrlListener = null;
	public static boolean isReadThreadExit = true;
	public static void setReadThreadExit(boolean exit) {
		isReadThreadExit = exit;
	}
	/**
	 * Set by the frequency timer task and consumed by handler2 message 1, which then starts
	 * calibration or restarts reading.
	 */
	private static boolean isCaliThreadNeedStart = false;

	/**
	 * Index into the IO frequency table found by setReadFrequencyTable; it ends at 5 when no entry
	 * matches.
	 */
	public int readAdaptVolumeCnt = 0;
	String softVersion = "";
	/**
	 * Set from bytes 13 and 14 of the PSAM status reply. The key read, write and clear methods
	 * require the third character of this text to be '1'.
	 */
	String hardwareVersion = "";
	/**
	 * Records whether the last key command was a write (true) or a clear (false).
	 */
	boolean writeDesKeyNew = true;
	/**
	 * Set by the request methods just before the MSR command is sent. deviceRspCallback reads it
	 * to pick the reply layout: 0 plain tracks, 1 PAN, 2 encrypted block.
	 */
	private int swiperType = 0;


	static void reset() {
		am = null;
		mCmd.release();
	}

	/**
	 * Called through the AtCmd reply listener set in the constructor. ret is the command's success
	 * flag, param its payload and cmdData the whole frame, whose byte 4 is the status. This method
	 * never calls the listener; it only posts Bundles to handler. When it returns early after a
	 * failed bounds check, no message is posted, so a running swipe timer is what ends the
	 * operation.
	 */
	protected void deviceRspCallback(boolean ret, byte cmd, byte[] param, byte serial, byte[] cmdData) {
		if (cmd == (byte)0x00) {	//获取psam在位状态
			autoAdapterFlag = false;
			// Expected layout: bytes 2 to 9 are the PSAM card number, byte 10 the battery, bytes
			// 11 to 12 the soft version and bytes 13 to 14 the hardware version. A length of at
			// least 15 covers index 14; byte 17 is read only when present.
			if (ret && isInBounds(param, 0, 15)) {
				byte[] cardNum = new byte[8];
				for(int i=0; i<8; i++){
					cardNum[i] = param[i+2];
				}
				byte[] version = new byte[2];
				version[0] = param[11];
				version[1] = param[12];
				softVersion = Convert.bytesToHexString(version);
				version[0] = param[13];
				version[1] = param[14];
				hardwareVersion = Convert.bytesToHexString(version);
				byte isLoseKey = 0;
				if(hardwareVersion.length() > 3 && hardwareVersion.charAt(2) == '1'
						&& isInBounds(param, 17, 1)){
					isLoseKey = param[17];
				}
				
				LogUtil.d("deviceRspCallback", "deviceRspCallback...." + hardwareVersion +  "----" + isLoseKey);
				Message msg = Message.obtain();
				msg.what = MSG_POSEEY_READY;
				Bundle dataBundler = new Bundle();
				dataBundler.putByte("STATUS", cmdData[4]);
				dataBundler.putByte("BATTERY", param[10]);
				dataBundler.putByte("LOSEKEY", isLoseKey);
				dataBundler.putByteArray("PSAM_CARD_NO", cardNum);
				msg.setData(dataBundler);
				handler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = MSG_POSEEY_READY;
				Bundle dataBundler = new Bundle();
				dataBundler.putByte("STATUS", cmdData[4]);
				dataBundler.putByte("BATTERY", (byte)0);
				dataBundler.putByteArray("PSAM_CARD_NO", null);
				msg.setData(dataBundler);
				handler.sendMessage(msg);
				LogUtil.e(TAG, "get psam status fail!");
			}
		} else if (AtCmd.AT_DES == cmd) {
			// isLengthPrefixed requires param[0] to count the bytes that follow; for param {3, a,
			// b, c} the loop below copies a, b and c. A first byte above 0x7F is negative as a
			// Java byte and fails the check.
			if(ret && !isLengthPrefixed(param)){
				LogUtil.e(TAG, "des data wrong!");
				return;
			}
			if(ret){
				byte[] msrDesData = new byte[param[0]];
				for(int i=0; i<msrDesData.length; i++){
					msrDesData[i] = param[i+1];
				}
				Message msg = Message.obtain();
				msg.what = MSG_GET_MSR_DES_COMPLETE_2;
				Bundle dataBundler = new Bundle();
				dataBundler.putByte("STATUS", cmdData[4]);
				dataBundler.putByteArray("ENCRYP_TRACKS", msrDesData);
				msg.setData(dataBundler);
				handler.sendMessage(msg);

				LogUtil.i(TAG, "data.length=" + param[0]);
			} else {
				Message msg = Message.obtain();
				msg.what = MSG_GET_MSR_DES_COMPLETE_2;
				Bundle dataBundler = new Bundle();
				dataBundler.putByte("STATUS", cmdData[4]);
				dataBundler.putByteArray("ENCRYP_TRACKS", null);
				msg.setData(dataBundler);
				handler.sendMessage(msg);
				LogUtil.e(TAG, "des fail!");
			}
		} else if (AtCmd.AT_ENCRYPT == cmd) {
			if(ret && !isLengthPrefixed(param)){
				LogUtil.e(TAG, "des data wrong!");
				return;
			}
			// The same AT_ENCRYPT reply means a MAC or a PIN result depending on mDesType, which
			// must be set before the command is sent.
			if (mDesType == DES_TYPE_MAC) {
				if(ret){
					byte[] calMacData = new byte[param[0]];
					for(int i=0; i<calMacData.length; i++){
						calMacData[i] = param[i+1];
					}
					Message msg = Message.obtain();
					msg.what = MSG_CAL_MAC_COMPLETE;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("CAL_MAC_DATA", calMacData);
					msg.setData(dataBundler);
					handler.sendMessage(msg);

					LogUtil.i(TAG, "cal mac data.length=" + param[0]);
				} else {
					Message msg = Message.obtain();
					msg.what = MSG_CAL_MAC_COMPLETE;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("CAL_MAC_DATA", null);
					msg.setData(dataBundler);
					handler.sendMessage(msg);
					LogUtil.e(TAG, "cal mac fail!");
				}
			} else if ((mDesType == DES_TYPE_PIN) || (mDesType == DSS_PIN_TRANSMISSION_BY_RSA)){
				if(ret){
					// The handler later splits this into an 8-byte random value and an 8-byte PIN
					// block, so a success reply must carry at least 16 bytes.
					byte[] pinDesData = new byte[param[0]];
					for(int i=0; i<pinDesData.length; i++){
						pinDesData[i] = param[i+1];
					}
					Message msg = Message.obtain();
					msg.what = MSG_DES_PIN_COMPLETE;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("PIN_DES_DATA", pinDesData);
					msg.setData(dataBundler);
					handler.sendMessage(msg);

					LogUtil.i(TAG, "des pin data.length=" + param[0]);
				} else {
					Message msg = Message.obtain();
					msg.what = MSG_DES_PIN_COMPLETE;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("PIN_DES_DATA", null);
					msg.setData(dataBundler);
					handler.sendMessage(msg);
					LogUtil.e(TAG, "des pin fail!");
				}
			}
		} else if (AtCmd.AT_GET_RSA_KEY == cmd) {
			// The first 32 payload bytes are taken as the modulus and the next 32 as the exponent.
			if(ret){
				rsaPublicKeyN = new byte[33];
				rsaPublicKeyE = new byte[32];

				if(param.length >= 64){
					rsaPublicKeyN[0] = 0x00;
					for(int i=0; i<32; i++){
						rsaPublicKeyN[i+1] = param[i];
					}

					for(int i=0; i<32; i++){
						rsaPublicKeyE[i] = param[i+32];
					}
				}
				
				LogUtil.i(TAG, "common cmd success, data.length:" + param[0]);
				byte[] pinRsa = null;
				if(rsaPublicKeyN != null 
						&& rsaPublicKeyE != null){
					// The result is sent back through desPinByRsa with key index 0xFF. That call
					// switches mDesType to RSA, so the next AT_ENCRYPT reply is routed to
					// MSG_DES_PIN_COMPLETE.
					pinRsa = rsaPublicEncry(rsaPublicKeyE, rsaPublicKeyN, pinDesBefore);
				}
				desPinByRsa(pinRsa,(byte)0xFF);
			}
		} else if (AtCmd.AT_SET_POSEEY_KEY == cmd) {	//写入密钥
			LogUtil.d("写入密钥..", "写入密钥信息...");
			Message msg = Message.obtain();
			msg.what = MSG_SETPOSSEY_KEY;
			Bundle dataBundler = new Bundle();
			dataBundler.putByte("STATUS", cmdData[4]);
			msg.setData(dataBundler);
			handler.sendMessage(msg);			
		} else if (AtCmd.AT_READ_POSEEY_KEY == cmd) {	//读取密钥
			LogUtil.d("读取密钥..", "读取密钥信息...");
			Message msg = Message.obtain();
			msg.what = MSG_READPOSSEY_KEY;
			Bundle dataBundler = new Bundle();
			dataBundler.putByte("STATUS", cmdData[4]);
			// The 16 key bytes sit at cmdData[5] to cmdData[20]. When the status is not success or
			// the frame is short, POSEEY_KEY is left out and the handler reports a null key.
			if(cmdData[4] == RET_RESULT_SUCCESS && isInBounds(cmdData, 5, 16)){
				byte[] pinDesData = new byte[16];
				for(int i=0; i<16; i++){

					pinDesData[i] = cmdData[i+5];

				}
				dataBundler.putByteArray("POSEEY_KEY", pinDesData);
			}
			msg.setData(dataBundler);
			handler.sendMessage(msg);			
		} else if (AtCmd.AT_CANCEL_CMD == cmd) {	//取消刷卡
			// A cancel reply re-applies the send volume, because playCancelMusic raises the music
			// stream to its maximum.
			setMusicVolume(true, sendVolumePercent);
			Message msg = Message.obtain();
			msg.what = MSG_CANCEL_CMD_COMPLETE;
			Bundle dataBundler = new Bundle();
			dataBundler.putByte("STATUS", cmdData[4]);
			msg.setData(dataBundler);
			handler.sendMessage(msg);
		} else if (AtCmd.AT_MSR_BEGIN == cmd) {	//提交刷卡命令
			if(cmdData[4] == RET_RESULT_SUCCESS && cmdData[5]< cmdData.length){

				// Plain layout: cmdData[6] is the track 2 length followed by its bytes, then the
				// track 3 length and its bytes. For example, cmdData[6] = 3 puts track 2 at 7..9,
				// its length byte at 10, and track 3 from 11. Each length is checked before use,
				// so a length that overruns the frame drops the reply.
				if(swiperType == 0){
					if(!isInBounds(cmdData, 6, 1)){
						LogUtil.w(TAG, "MSR data wrong!");
						return;
					}
					int track2Len = cmdData[6];
					if(!isInBounds(cmdData, 7, track2Len) || !isInBounds(cmdData, 7+track2Len, 1)){
						LogUtil.w(TAG, "MSR data wrong!");
						return;
					}
					int track3Len = cmdData[7+track2Len];
					if(!isInBounds(cmdData, 8+track2Len, track3Len)){
						LogUtil.w(TAG, "MSR data wrong!");
						return;
					}
					LogUtil.i(TAG,"2len:"+track2Len+", 3len:"+track3Len);

					byte[] bcd2 = new byte[track2Len];
					byte[] bcd3 = new byte[track3Len];
					for(int i=0; i<bcd2.length; i++){
						bcd2[i] = cmdData[i+7];
					}

					for(int i=0; i<bcd3.length; i++){
						bcd3[i] = cmdData[i+8+track2Len];
					}


					Message msg = Message.obtain();
					msg.what = MSG_GET_MSR_COMPLETE;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("TRACK_2", bcd2);
					dataBundler.putByteArray("TRACK_3", bcd3);
					msg.setData(dataBundler);
					handler.sendMessage(msg);

				}
				else if(swiperType == 1){
					//XSS方式
					if(!isInBounds(param, 0, 56)){
						LogUtil.w(TAG, "MSR data wrong!");
						return;
					}
					int markedpanLen = param[11];
					if(!isInBounds(param, 12, markedpanLen)){
						LogUtil.w(TAG, "MSR data wrong!");
						return;
					}

					byte[] xssksn = new byte[8];
					byte[] xssdate = new byte[2];
					byte[] xssrandom = new byte[8];


					byte[] xsspan = new byte[16];
					byte[] xssmarkedpan = new byte[markedpanLen];


					System.arraycopy(param,1,xssksn, 0,8);
					System.arraycopy(param,9,xssdate, 0,2);
					System.arraycopy(param,12,xssmarkedpan,0,markedpanLen);
					System.arraycopy(param,32,xssrandom,0,8);
					System.arraycopy(param,40,xsspan,0,16);

					Message msg = Message.obtain();
					msg.what= MSG_GET_PAN_COMPLETE;
					Bundle dataBundler =new Bundle();
					dataBundler.putByte("STATUS",cmdData[4]);
					dataBundler.putByteArray("PAN_BYTE_ARRAY", xsspan);
					dataBundler.putByteArray("KSN", xssksn);
					dataBundler.putByteArray("DATE", xssdate);
					dataBundler.putByteArray("RANDOM", xssrandom);
					dataBundler.putByteArray("MARKED_PAN",xssmarkedpan);
					msg.setData(dataBundler);
					handler.sendMessage(msg);
				}
				else if(swiperType == 2){
					//数据块加密

					if(!isInBounds(cmdData, 0, 47)){
						LogUtil.w(TAG, "MSR data wrong!");
						return;
					}
					int datalen = cmdData[5];
					int markedpanLen = cmdData[16];
					if(!isInBounds(cmdData, 17, markedpanLen) || !isInBounds(cmdData, 47, datalen-41)){
						LogUtil.w(TAG, "MSR data wrong!");
						return;
					}
					byte track2Len = cmdData[45];
					byte track3Len = cmdData[46];

					byte [] ksn = new byte[8];
					byte [] date = new byte[2];
					byte [] markedpan = new byte[markedpanLen];
					byte [] random = new byte[8];
					byte   [] encry = new byte[datalen-41];

					System.arraycopy(cmdData,6,ksn,0,8);
					System.arraycopy(cmdData,14,date,0,2);
					System.arraycopy(cmdData,17,markedpan,0,markedpanLen);
					System.arraycopy(cmdData,37,random,0,8);
					System.arraycopy(cmdData,47,encry,0,datalen-41);


					Message msg = Message.obtain();
					msg.what = MSG_GET_MSR_DES_COMPLETE_2;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("KSN", ksn);
					dataBundler.putByteArray("RANDOM", random);
					dataBundler.putByte("TRACK2_LEN",track2Len);
					dataBundler.putByte("TRACK3_LEN",track3Len);
					dataBundler.putByteArray("DATE", date);
					dataBundler.putByteArray("MARKED_PAN",markedpan);
					dataBundler.putByteArray("ENCRYP_TRACKS", encry);
					msg.setData(dataBundler);
					handler.sendMessage(msg);

				}
			} else {
				LogUtil.w(TAG, "MSR fail!");
				if(cmdData[5]+6 <= cmdData.length){
					LogUtil.w(TAG, "MSR data wrong!");
				}
				if(swiperType == 0){
					Message msg = Message.obtain();
					msg.what = MSG_GET_MSR_COMPLETE;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("TRACK_2", null);
					dataBundler.putByteArray("TRACK_3", null);
					msg.setData(dataBundler);
					handler.sendMessage(msg);
				}
				else if(swiperType == 1){
					Message msg = Message.obtain();
					msg.what = MSG_GET_PAN_COMPLETE;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByteArray("PAN_BYTE_ARRAY", null);
					dataBundler.putByteArray("RANDOM", null);
					dataBundler.putByteArray("KSN", null);
					dataBundler.putByteArray("DATE", null);
					dataBundler.putByteArray("MARKED", null);
					msg.setData(dataBundler);
					handler.sendMessage(msg);
				}
				else if(swiperType == 2){
					Message msg = Message.obtain();
					msg.what = MSG_GET_MSR_DES_COMPLETE_2;
					Bundle dataBundler = new Bundle();
					dataBundler.putByte("STATUS", cmdData[4]);
					dataBundler.putByte("TRACK2_LEN", (byte)0);
					dataBundler.putByte("TRACK3_LEN", (byte)0);
					dataBundler.putByteArray("KSN", null);
					dataBundler.putByteArray("MARKED_PAN", null);
					dataBundler.putByteArray("ENCRYP_TRACKS", null);
					dataBundler.putByteArray("DATE",null);
					dataBundler.putByteArray("RANDOM",null);
					msg.setData(dataBundler);
					handler.sendMessage(msg);
				}
			}
		}
	} 

	/**
	 * Compares against data.length - length rather than offset + length, so a huge length cannot
	 * overflow into a passing sum. For a 10-byte array, offset 7 with length 3 passes (7 <= 7),
	 * while length 4 fails.
	 */
	private static boolean isInBounds(byte[] data, int offset, int length) {
		return data != null && offset >= 0 && length >= 0
				&& offset <= data.length - length;
	}

	private static boolean isLengthPrefixed(byte[] data) {
		return isInBounds(data, 0, 1) && isInBounds(data, 1, data[0]);
	}

	/* DES方式加密 */
	//For pin
	private void desPinRequest(byte[] desData) {
		mCmd.doEncryptDataCmd(AtCmd.PSWD_TYPE, (byte)0xEF, desData);
	}

	private void writeDeskeyImpl(byte[] poseeykey){
		mCmd.setPoseeyKey(poseeykey);
	}

	private void clearDeskeyImpl(){
		mCmd.clearPoseeyKey();
	}


	private void desPinByRsa(byte[] desData,byte keyindex) {
		mDesType = DSS_PIN_TRANSMISSION_BY_RSA;
		mCmd.doEncryptDataCmd((byte)DSS_PIN_TRANSMISSION_BY_RSA, keyindex, desData);
	}

	/**
	 * Three outcomes: no ready device posts MSG_ONNOPOSSEY and returns false; a ready device that
	 * is not IDLE returns false silently; an IDLE device without hardware support posts
	 * SIM_CMD_NO_SUPPORT. The state and timer are set before the command goes out, so any reply
	 * finds a timer to clear.
	 */
	public boolean clearDeskey(){
		boolean ret = false;
		if(!isPoseeyPlugged){
			Message msg = Message.obtain();
			msg.what = MSG_ONNOPOSSEY;
			handler.sendMessage(msg);
		}
		else if(state == SwiperCtrlState.STATE_IDLE){
			if(hardwareVersion.length() >= 3 && hardwareVersion.charAt(2) == '1'){
				this.writeDesKeyNew = false;
				setState(SwiperCtrlState.STATE_PROCESSING);
				startMsrTimer();
				clearDeskeyImpl();
				ret = true;
			}
			else{
				if(poseeyCtrlListener != null) {
					Message msg = Message.obtain();
					msg.what = MSG_ONEOERR;
					msg.arg1 = SIM_CMD_NO_SUPPORT;
					handler.sendMessage(msg);
				}
			}
		}
		return ret;
	}

	/**
	 * newKey is hex text that Convert.hexStringToByte turns into the raw key bytes sent to the
	 * device; the outcomes match clearDeskey.
	 */
	public boolean writeDeskey(String newKey){
		boolean ret = false;
		if(!isPoseeyPlugged){
			Message msg = Message.obtain();
			msg.what = MSG_ONNOPOSSEY;
			handler.sendMessage(msg);
		}
		else if(state == SwiperCtrlState.STATE_IDLE){
			if(hardwareVersion.length() >= 3 && hardwareVersion.charAt(2) == '1'){
				this.writeDesKeyNew = true;
				setState(SwiperCtrlState.STATE_PROCESSING);
				startMsrTimer();
				writeDeskeyImpl(Convert.hexStringToByte(newKey));
				ret = true;
			}
			else{
				if(poseeyCtrlListener != null) {
					Message msg = Message.obtain();
					msg.what = MSG_ONEOERR;
					msg.arg1 = SIM_CMD_NO_SUPPORT;
					handler.sendMessage(msg);
				}
			}
		}
		return ret;
	}



	/**
	 * The result arrives as MSG_READPOSSEY_KEY and is passed to onPassKeyReadResult.
	 */
	public boolean readDeskey(){
		boolean ret = false;
		if(!isPoseeyPlugged){
			Message msg = Message.obtain();
			msg.what = MSG_ONNOPOSSEY;
			handler.sendMessage(msg);
		}
		else if(state == SwiperCtrlState.STATE_IDLE){
			if(hardwareVersion.length() >= 3 && hardwareVersion.charAt(2) == '1'){
				setState(SwiperCtrlState.STATE_PROCESSING);
				startMsrTimer();
				readDeskeyImpl();
				ret = true;
			}
			else{
				if(poseeyCtrlListener != null) {
					Message msg = Message.obtain();
					msg.what = MSG_ONEOERR;
					msg.arg1 = SIM_CMD_NO_SUPPORT;
					handler.sendMessage(msg);
				}
			}

		}
		return ret;
	}


	private void readDeskeyImpl(){
		mCmd.readPoseeyKey();
	}

	/**
	 * swiperType must be set before the command is sent, because the reply parser in
	 * deviceRspCallback reads it.
	 */
	private void getMsrRequest() {
		swiperType = 0;
		mCmd.doMSRBeginCmd((byte)0x00,(byte)0xFF);
	}

	//数据块加密
	private void getMsrDesRequest(){
		swiperType = 2;
		mCmd.doMSRBeginCmd(AtCmd.TRACK_ENCRY_TYPE, (byte)0xED);
	}

	//XSS获取PAN方式
	private void getPanRequest(){
		swiperType = 1;
		mCmd.doMSRBeginCmd(AtCmd.PAN_ENCRY_TYPE, (byte)0xED);
	}

	/**
	 * Drops the first queued command in AtCmd. When isInsert is true, it also plays the cancel
	 * audio, which raises the music volume.
	 */
	private void cancelMsrRequest(boolean isInsert) {
		mCmd.removeFirstCmd();
		if(isInsert)
			playCancelMusic();
	}

	/**
	 * Starts the 8-second frequency timer before sending the level command. A ready reply cancels
	 * the timer through MSG_POSEEY_READY; otherwise the timer retries or reports a boot timeout.
	 */
	public static void doAudioLevelRequest(byte level){
		if(!autoAdapterFlag){
			autoAdapterFlag = true;
		}
		startChangeFrequencyTimer();
		mCmd.doAudioLevelCmd(level);
	}

	private static void restart(){
		LogUtil.i(TAG, "PoseeyCtrl.restart");
		mCmd.getmIO().restart();
		startRead();
	}



	private static void startRead(){	
		mCmd.getmIO().startRead();
	}

	private static void startCalibrate() {
		mCmd.getmIO().audioCalibrate(isPoseeyPlugged);
	}

	/**
	 * The timer is cleared first, so its task cannot call close2 while the IO is being closed. The
	 * saved music volume is then restored and the ringer set back to normal.
	 */
	void close() {
		clearChangeFrequencyTimer();
		mCmd.getmIO().stopRead();
		mCmd.release();
		mCmd.getmIO().close();
		setMusicVolume(false, 0);
		if(am != null)
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		mCmd.release();
		mCmd.getmIO().closeAudioTrack();
		am = null;
	}

	/**拔出线程需要的关闭方法*/
	static void close2(int flag) {
		mCmd.getmIO().stopRead();
		if(am != null && flag == 0)
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		clearChangeFrequencyTimer();
		mCmd.release();
		mCmd.getmIO().closeAudioTrack();
		LogUtil.i(TAG, "=======poseeyctrl close2===========");
	}

	/**
	 * With setFlag true, the user's current level is saved only while musicVolume is -1 and the
	 * level is nonzero, then the stream is set to max*value/10. With setFlag false, a saved level
	 * is restored. Nothing happens while am is null.
	 */
	private static void setMusicVolume(boolean setFlag, int value){
		if(am != null){		
			if(setFlag){
				if(musicVolume == -1){
					int tmpVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					if(tmpVolume != 0)
						musicVolume = tmpVolume;
				}				
				int sendVolume = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value)/10;					
				am.setStreamVolume(AudioManager.STREAM_MUSIC, sendVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

			}
			else{
				if(musicVolume > 0){
					am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					musicVolume = -1;
					
				}
			}
		}
	}

	
	/**更改音量的定时器任务*/
	protected static void clearChangeFrequencyTimer(){
		if (changeFrequencyTimerTask != null) {
			changeFrequencyTimerTask.cancel();
			changeFrequencyTimerTask = null;
		}
		if(changeFrequencyTimer != null){
			changeFrequencyTimer.cancel();
			changeFrequencyTimer.purge();
			changeFrequencyTimer = null;
		}
	}	

	/**
	 * Schedules one run on the Timer thread 8000 ms after the latest start. A first expiry without
	 * saved settings on 44.1 kHz hardware switches to 44.1 kHz and asks handler2 to calibrate.
	 * Otherwise, the first expiry (count 1) asks for one more attempt and the second (count 2)
	 * posts MSG_POSEEY_DETECT_TIMEOUT, which ends in OnBootTimeout.
	 */
	protected static void startChangeFrequencyTimer(){
		clearChangeFrequencyTimer();
		changeFrequencyTimer = new Timer();
		changeFrequencyTimerTask = new TimerTask() {
			public void run() {
				if(!isFirstPlugged && (mCmd.getmIO().supportSampleRate44k()))
				{
					isFirstPlugged = true;
					isCaliThreadNeedStart = true;
					mCmd.getmIO().setReadFrequency(AudioIO.READ_FREQUENCY_44100_INDEX);
					mCmd.getmIO().setReadVolume(RECV_AUDIO_LEVEL);//44.1使用自己默认值
					close2(1);

				}
				else {
					detectedTimeoutCount++;
					if(detectedTimeoutCount <= 1){
						mCmd.getmIO().setChangeFrenquenceFlag(false);
						isCaliThreadNeedStart = true;
						close2(1);
					}
					else {
						//停止获取频率表线程
						mCmd.getmIO().setChangeFrenquenceFlag(false);
						close2(1);
						Message msg = Message.obtain();
						msg.what = MSG_POSEEY_DETECT_TIMEOUT;
						handler2.sendMessage(msg);
					}
				}
			}
		};
		LogUtil.e(TAG, "=====the freq change time =" + CHANGE_FREQUENCY_TIME_8K);
		changeFrequencyTimer.schedule(changeFrequencyTimerTask, CHANGE_FREQUENCY_TIME_8K);
	}


	/**
	 * Static and bound to the main looper, so the timer thread's requests run there. Message 1
	 * consumes isCaliThreadNeedStart, and message 2 is posted by the plug handler when saved
	 * settings exist.
	 */
	static Handler handler2 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {	
			switch(msg.what){			
			case 1:
				if(isCaliThreadNeedStart){
					LogUtil.i(TAG, "*******==PoseeyCtrl handler2 startCalibrate");
					isReadThreadExit = true;
					isCaliThreadNeedStart = false;
					if(isFirstPlugged){
						startCalibrate();
					}
					else {
						// doAudioLevelRequest restarts the 8-second timer, so each retry gets a
						// full window.
						restart();
						doAudioLevelRequest(getRecvAudioLevel());
					}
				}
				else{
					LogUtil.i(TAG, "*******==PoseeyCtrl handler2 isReadThreadExit = true");
					isReadThreadExit = true;
				}
				break;

			case MSG_POSEEY_DETECT_TIMEOUT :
				if(poseeyCtrlListener != null) {
					poseeyCtrlListener.OnBootTimeout();
				}
				break;
				
			case 2:
				LogUtil.e(TAG, "===***handler2  send start -----");
				if(poseeyPlugged){
					restart();
					doAudioLevelRequest(getRecvAudioLevel());
				}
				else{
					LogUtil.e(TAG, "===***handler2  PoseeyunPlugged -----");
					if(poseeyCtrlListener != null) {
						poseeyCtrlListener.OnBootTimeout();
					}
				}
				break;			
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Applying the send volume here also saves the user's current music volume for later
	 * restoration.
	 */
	public static void setAm(Context context, AudioManager audioManager) { 
		am = audioManager;
		setMusicVolume(true, sendVolumePercent);
	}

	private MediaReceiver mediaReceiver = null;
	/**
	 * The MediaReceiver listeners are set statically, so the most recently constructed instance
	 * receives the plug events.
	 */
	public void setHeadsetListener(){
		MediaReceiver.setHeadsetUnpluggedListener(headsetUnpluggedListener);
		MediaReceiver.setHeadsetPluggedListener(headsetPluggedListener);
	}



	//拔出监听
	private MediaReceiver.OnHeadsetUnpluggedListener headsetUnpluggedListener = new MediaReceiver.OnHeadsetUnpluggedListener() {
		@Override
		public void OnGetHeadsetUnplugged() {
			// Resetting the count here gives the next plug a fresh retry before boot timeout is
			// reported.
			detectedTimeoutCount = 0;
			Message msg = Message.obtain();
			msg.what = MSG_POSEEY_UNPLUGGED;
			handler.sendMessage(msg);
		}
	};


	//插入监听
	private MediaReceiver.OnHeadsetPluggedListener headsetPluggedListener = new MediaReceiver.OnHeadsetPluggedListener() {
		@Override
		public void OnGetHeadsetPlugged() {
			Message msg = Message.obtain();
			msg.what = MSG_POSEEY_PLUGGED;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Reads the level from the IO object rather than from the static recvAudioLevel field.
	 */
	public static byte getRecvAudioLevel() {
		return mCmd.getmIO().getReadVolume();
	}

	/**
	 * Linear search over five table entries; a frequency stored at index 2 leaves
	 * readAdaptVolumeCnt at 2, and no match leaves it at 5.
	 */
	public void setReadFrequencyTable(byte readFrequency){
		readAdaptVolumeCnt = 0;

		for(int i=0; i<5; i++){
			if(mCmd.getmIO().readFreqFromTable(readAdaptVolumeCnt) == readFrequency){
				break;
			}
			readAdaptVolumeCnt++;
		}
	}

	public void setRecvAudioLevel(byte recvAudioLevel) {
		SwiperCtrl.recvAudioLevel = recvAudioLevel;
		mCmd.getmIO().setReadVolume(recvAudioLevel);
	}

	/**RSA加密*/
	public byte[] rsaPublicEncry(byte[] e, byte[] n, byte[] pinBefore){
		BigInteger bi_e = new BigInteger(e);
		BigInteger bi_n = new BigInteger(n);
		BigInteger bi_data = new BigInteger(pinBefore);

		BigInteger result = bi_data.modPow(bi_e, bi_n);
		byte[] c = result.toByteArray();

		if(c.length > 32){
			byte[] reTmp = new byte[32];
			for(int i=0; i<32; i++){
				reTmp[i] = c[i+1];
			}
			return reTmp;
		}
		else{
			return result.toByteArray();
		}
	}

	public AtCmd getmCmd() {
		return mCmd;
	}

	/**
	 * Any frequency index other than the 44.1k, 32k and 16k ones maps to 8000.
	 */
	public int getPoseeySampleRate(){
		byte freq = mCmd.getmIO().getReadFrequency();
		return (freq==AudioIO.READ_FREQUENCY_44100_INDEX)?44100:((freq==AudioIO.READ_FREQUENCY_32000_INDEX)?32000:((freq==AudioIO.READ_FREQUENCY_16000_INDEX)?16000:8000));
	}

	/**播放取消刷卡的音频文件*/
	private void playCancelMusic() {
		if(am != null){
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); 

			FileOutputStream fos = null;
			InputStream is = null;
			try {
				is = context.getAssets().open("ls.mp3");
				fos = context.openFileOutput("ls.mp3", Context.MODE_WORLD_READABLE);
				byte[] buffer = new byte[40960];  
				int len = 0;  
				while((len = is.read(buffer)) != -1){  
					fos.write(buffer, 0, len);  
				}  
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				final File file = context.getFileStreamPath("ls.mp3");
				final MediaPlayer mp = new MediaPlayer();
				mp.setDataSource(file.getPath());
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						if(file.exists())
							file.delete();
						try {
							player.stop();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} finally{
							player.release();
						}
						setMusicVolume(true, sendVolumePercent);
						
						if(poseeyPlugged){
							mCmd.getmIO().restart();
						}	
						
						LogUtil.i(TAG, "playcancelmusic");
					}
				});
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					mp.prepare();
					mp.start();
				} catch (IOException e) {
					try {
						mp.stop();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} finally {
						mp.release();
					}
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The handler reads the static state when the message is delivered, not when it is posted. So
	 * stopCSwiper followed by release reports NONE twice rather than IDLE then NONE.
	 */
	private void setState(SwiperCtrlState newState) {
		state = newState;
		Message msg = Message.obtain();
		msg.what = MSG_ONSTATE_CHANGE;
		handler.sendMessage(msg);
	}

	/**获取KSN*/
	private String ksn = "";
	public String getSwiperKsn(){
		return ksn;
	}

	/**
	 * Returns true only when the request was sent; a ready device that is busy gets false without
	 * any callback.
	 */
	public boolean startXSSSwiper(int type){

		boolean ret = false;
		if(!isPoseeyPlugged)
		{
			Message msg = Message.obtain();
			msg.what = MSG_ONNOPOSSEY;
			handler .sendMessage(msg);
		}
		else if(state == SwiperCtrlState.STATE_IDLE){
			setState(SwiperCtrlState.STATE_PROCESSING);
			startMsrTimer();
			if(type == SWIPER_GET_PAN)
				getPanRequest();
			else 
				getMsrDesRequest();
			ret = true;
		}	

		return ret;
	}


	/**
	 * The state goes back to IDLE only when the device had completed detection; otherwise it goes
	 * to NONE.
	 */
	private void stopCSwiper(final boolean isInsert) {
		cancelMsrRequest(isInsert);
		clearMsrTimer();
		if(isPoseeyPlugged)
			setState(SwiperCtrlState.STATE_IDLE);
		else
			setState(SwiperCtrlState.STATE_NONE);
	}

	public void stopCSwiper(){
		cancelMsrRequest(true);
		clearMsrTimer();
		if(isPoseeyPlugged)
			setState(SwiperCtrlState.STATE_IDLE);
		else
			setState(SwiperCtrlState.STATE_NONE);	
	}

	/**密码加密后 获取结果*/
	public boolean desPin(String pinCryptData) {
		boolean ret = false;
		if(!isPoseeyPlugged){
			Message msg = Message.obtain();
			msg.what = MSG_ONNOPOSSEY;
			handler .sendMessage(msg);
		}
		else if(state == SwiperCtrlState.STATE_IDLE){
			setState(SwiperCtrlState.STATE_PROCESSING);
			startMsrTimer();
			desPinRequest(Convert.hexStringToByte(pinCryptData));
			ret = true;
		}
		return ret;
	}

	public SwiperCtrlState getPoseeyCtrlState() {
		return state;
	}

	public boolean isPoseey() {
		return isPoseeyPlugged;
	}

	/**
	 * Converts seconds to milliseconds (45 becomes 45000); it only affects timers started
	 * afterwards.
	 */
	public void setSwiperTimeout(int sec){
		swiperTimeout = sec * 1000;
	}

	/**
	 * Unlike release(), this keeps isPoseeyPlugged, and it cancels with audio only when isInsert
	 * is true.
	 */
	public void release(boolean isInsert) {
		stopCSwiper(isInsert);
		setState(SwiperCtrlState.STATE_NONE);
		detectedTimeoutCount = 0;
		this.close();
		if(mediaReceiver != null){
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	public void release() {	
		stopCSwiper(true);
		setState(SwiperCtrlState.STATE_NONE);
		detectedTimeoutCount = 0;
		isPoseeyPlugged = false;
		this.close();
		if(mediaReceiver != null){
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * Unknown codes, including 0, give an empty string.
	 */
	private String getErrMsg(int ret) {
		String result = "";

		switch (ret) {
		case RET_RESULT_NO_PSAM:
			result = "没有PSAM卡";
			break;
		case RET_RESULT_PSAM_NO_POWER:
			result = "SIM卡已下电"; 
			break;
		case RET_RESULT_PSAM_INIT_ERR:
			result = "PSAM初始化失败";
			break;
		case RET_RESULT_PSAM_SELECT_DF_ERR:
			result = "PSAM选择DF错误";
			break;
		case RET_RESULT_PSAM_AUTH_ERR:
			result = "PSAM双向认证失败";
			break;
		case RET_RESULT_PSAM_DES_PIN_ERR:
			result = "加密密码错误";
			break;
		case RET_RESULT_PSAM_DES_DATA_ERR:
			result = "加密数据错误";
			break;
		case RET_RESULT_PSAM_CAL_MAC_ERR:
			result = "计算MAC错误";
			break;
		case RET_RESULT_PSAM_READ_FILE_ERR:
			result = "读记录文件错误";
			break;
		case RET_RESULT_PSAM_NO_RESPONSE:
			result = "PSAM卡没有响应";
			break;
		case RET_RESULT_PSAM_CMD_EXEC_ERR:
			result = "执行PSAM指令错误";
			break;
		case RET_RESULT_PSAM_UPDATE_RECORD_ERR:
			result = "更新PSAM记录错误";
			break;
		case RET_RESULT_PSAM_READ_AUTH_KEY_ERR:
			result = "读取认证密钥错误";
			break;
		case RET_RESULT_NO_TKEY:
			result = "没有插入TKEY卡";
			break;
		case RET_RESULT_TKEY_INIT_ERR:
			result = "TKEY卡初始化错误";
			break;
		case RET_RESULT_TKEY_SELECT_DF_ERR:
			result = "TKEY卡选择DF错误";
			break;
		case RET_RESULT_TKEY_CHECK_PIN_ERR:
			result = "TKEY卡校验PIN错误";
			break;
		case RET_RESULT_TKEY_GET_AUTH_KEY_ERR:
			result = "TKEY卡获取认证密钥错误";
			break;
		case SC_INIT_DES_ERROR:
			result = "加密初始化失败";
			break;
		case RET_RESULT_MSR_ERR:
			result = "刷卡失败";
			break;
		case SC_DES_ERROR:
			result = "加密失败";
			break;

		case SIM_TIMEOUT:
			result = "操作超时";
			break;
		case SIM_CHECKERR:
			result = "奇偶校验错误";
			break;

		case SIM_CMD_NO_SUPPORT:
			result = "命令不支持"; 
			break;
		case SIM_CMD_NO_SUCCESS:
			result = "命令返回不是9000"; 
			break;
		case SIM_KEYINDEX_ERR:
			result = "密钥索引错误"; 
			break;
		case SIM_WKEY_NO_UPDATE:
			result = "工作密钥没有更新"; 
			break;
		case SIM_MKEY_NO_UPDATE:
			result = "Master Key没有更新"; 
			break;
		case SIM_WKEY_CHK_ERR:
			result = "工作密钥 检验失败"; 
			break;
		case SIM_MKEY_CHK_ERR:
			result = "Master Key检验失败"; 
			break;
		}

		return result;
	}

	/**
	 * Unregisters the receiver when release was never called on this instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(mediaReceiver != null){
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		super.finalize();
	}
	private Context context = null;

	/**
	 * Returns -1 when no headset is present, -2 when it has no microphone, 1 when detection
	 * started, and 0 when already detecting, idle or processing.
	 */
	public int startDetectDevice() {
		int ret = 0;

		if(!mediaReceiver.isHeadsetPlugged)
			ret = -1;
		else if(!mediaReceiver.isMicPlugged){
			ret = -2;
		}
		else {
			LogUtil.d("startDetectDevice", "startDetectDevice.." + state);
			if(state == SwiperCtrlState.STATE_NONE
					|| state == SwiperCtrlState.STATE_MAX
					)
			{	
				mediaReceiver.startDetectDevice(context);
				setState(SwiperCtrlState.STATE_DETECTING);
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * Swipe and command timeout in milliseconds, 30 seconds by default.
	 */
	private int swiperTimeout = 30 * 1000;
	private Timer swiperTimer = null;
	private TimerTask swiperTimerTask = null;

	/**
	 * The receiver is registered with a high priority for headset plug broadcasts. The reply
	 * listener is set last and routes every AtCmd reply to this instance's deviceRspCallback.
	 */
	public SwiperCtrl(Context context, SwiperCtrlListener poseeyCtrlListener) {
		this.context = context;
		SwiperCtrl.poseeyCtrlListener = poseeyCtrlListener;


		mCmd = AtCmd.getAtCmd();
		mediaReceiver = new MediaReceiver();

		setHeadsetListener();
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);//android.intent.action.HEADSET_PLUG
		intentFilter.setPriority(10000);
		context.registerReceiver(mediaReceiver, intentFilter);

		if(mCmd == null){
			mCmd = AtCmd.getAtCmd();
		}

		mCmd.setOnRspListener(new AtCmd.OnRspListener() {
			public void onRsp(boolean ret, byte cmd, byte[] param, byte serial, byte[] cmdData) {
				deviceRspCallback(ret, cmd, param, serial, cmdData);
			}
		});
	}

	protected void clearMsrTimer() {
		if (swiperTimerTask != null) {
			swiperTimerTask.cancel();
			swiperTimerTask = null;
		}
		if(swiperTimer != null){
			swiperTimer.cancel();
			swiperTimer.purge();
			swiperTimer = null;
		}
	}

	/**
	 * One-shot timer whose expiry posts MSG_SWIPER_TIMEOUT. The handler then cancels the command
	 * and calls onTimeout; reply handlers clear the timer first, so a reply that arrives in time
	 * prevents this.
	 */
	private void startMsrTimer() {
		clearMsrTimer();

		swiperTimer = new Timer();
		swiperTimerTask = new TimerTask() {
			public void run() {
				Message msg = Message.obtain();	
				msg.what = MSG_SWIPER_TIMEOUT;
				handler.sendMessage(msg);
			}
		};
		swiperTimer.schedule(swiperTimerTask, swiperTimeout);
	}

	/**
	 * All reply messages, plug events and state changes are handled here on the main thread, which
	 * serialises them against each other.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) { 
		public void handleMessage(Message msg) {	
			Bundle dataBundle;
			dataBundle = msg.getData();
			int result;
			String pinStr;
			String randomStr;
			String ksnStr;
			byte[] pinByte;
			String panStr ;
			byte[] randomByte;
			byte[] pinDesData;
			String strTracksCry ;
			String strMarkedPan;
			String strDate;



			switch(msg.what){

			case MSG_READPOSSEY_KEY:
				clearMsrTimer();
				setState(SwiperCtrlState.STATE_IDLE);
				if(poseeyCtrlListener != null){
					result = dataBundle.getByte("STATUS");
					pinDesData = dataBundle.getByteArray("POSEEY_KEY");
					if(pinDesData != null){
						poseeyCtrlListener.onPassKeyReadResult(result, Convert.bytesToHexString(pinDesData));
					}
					else{
						poseeyCtrlListener.onPassKeyReadResult(result,null);
					}

				}

				break;
			case MSG_SETPOSSEY_KEY:
				clearMsrTimer();
				setState(SwiperCtrlState.STATE_IDLE);
				if(poseeyCtrlListener != null){
					result = dataBundle.getByte("STATUS");
					poseeyCtrlListener.onPassKeyWriteResult(result);
				}
				break;
			case MSG_POSEEY_PLUGGED: 

				setState(SwiperCtrlState.STATE_DETECTING);
				poseeyPlugged = true;

				if(poseeyCtrlListener != null) {
					poseeyCtrlListener.onPoseeyPlugged();				
				}

				// poseey.txt holds two bytes, the read-frequency index and the receive volume,
				// written by MSG_POSEEY_READY. With the file present, handler2 message 2 restarts
				// reading with those values; without it, calibration starts.
				File poseeyFile = context.getFileStreamPath("poseey.txt");
				if(poseeyFile.exists()){
					isFirstPlugged = false;
					try {
						byte[] poseeyFreqVolTemp = new byte[2];
						FileInputStream fin = new FileInputStream(poseeyFile);
						DataInputStream din = new DataInputStream(fin);
						din.read(poseeyFreqVolTemp);
						din.close();

						LogUtil.i(TAG,"=====r***readFrequence="+Byte.toString(poseeyFreqVolTemp[0])+
								"recvVolume="+Byte.toString(poseeyFreqVolTemp[1]));
						mCmd.getmIO().setReadFrequency(poseeyFreqVolTemp[0]);
						setRecvAudioLevel(poseeyFreqVolTemp[1]);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else
					isFirstPlugged = true;

				//计时音量校准
				if(isFirstPlugged){//第一次插拔
					isCaliThreadNeedStart = false;
					startCalibrate();
				}
				else {
					isCaliThreadNeedStart = false;
					Message msg2 = Message.obtain();
					msg2.what = 2;
					handler2.sendMessage(msg2);
				}
				break;

			case MSG_POSEEY_UNPLUGGED:
				// Clears readiness first, so calls made from the listener below see no device.
				isPoseeyPlugged = false;
				if(state==SwiperCtrlState.STATE_PROCESSING){
					//正在刷卡 中 进行被中断
					if(poseeyCtrlListener != null){
						poseeyCtrlListener.onInterrupted();
					}
				}

				setState(SwiperCtrlState.STATE_NONE);
				if(poseeyCtrlListener != null) {
					poseeyCtrlListener.onPoseeyUnPlugged();
				}
				break;


			case MSG_POSEEY_READY:

				// Saving the working frequency and volume lets the next plug skip calibration.
				FileOutputStream fout = null;
				try {
					fout = context.openFileOutput("poseey.txt", Context.MODE_WORLD_READABLE);
					DataOutputStream dout = new DataOutputStream(fout);
					byte[] poseeyFreqVolTemp = new byte[2];
					poseeyFreqVolTemp[0]=mCmd.getmIO().getReadFrequency();
					poseeyFreqVolTemp[1]=getRecvAudioLevel();
					dout.write(poseeyFreqVolTemp);
					LogUtil.e("TEST", "write poseey.txt buf[0]=" + Byte.toString(poseeyFreqVolTemp[0])+"buf[1]"+Byte.toString(poseeyFreqVolTemp[1]));

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					if(fout != null){
						try {
							fout.close();
						} catch (IOException e) {
							e.printStackTrace(); 
						}
					}
				}

				clearChangeFrequencyTimer();

				// IDLE and readiness are set only while the plug flag is true, so a late reply
				// after the plug flag has been cleared changes nothing.
				if(poseeyPlugged) {
					setState(SwiperCtrlState.STATE_IDLE);
					isPoseeyPlugged = true;
					ksn = Convert.bytesToHexString(dataBundle.getByteArray("PSAM_CARD_NO"));
					if(poseeyCtrlListener != null) {
						String batteryStr = String.format("%02d", dataBundle.getByte("BATTERY"));
						poseeyCtrlListener.onDetectedComplete(batteryStr);
						byte isLoseKey = dataBundle.getByte("LOSEKEY");
						if(isLoseKey == 0x01){
							poseeyCtrlListener.onPassKeyLosed(ksn);
						}
					}
				}
				break;
			case MSG_SWIPER_TIMEOUT:
				stopCSwiper(true);
				if(poseeyCtrlListener != null)
					poseeyCtrlListener.onTimeout();
				break;

			case MSG_ONSTATE_CHANGE:
				if(poseeyCtrlListener != null) {
					poseeyCtrlListener.onStatusChange(state);
				}
				break;
			case MSG_ONNOPOSSEY:
				if(poseeyCtrlListener != null)
					poseeyCtrlListener.onNoPoseeyDetected();
				break;
			case MSG_ONEOERR:
				if(poseeyCtrlListener != null) {
					poseeyCtrlListener.onError(msg.arg1, getErrMsg(msg.arg1));
				}
				break;

			case MSG_DES_PIN_COMPLETE:
				result = dataBundle.getByte("STATUS");
				pinDesData = dataBundle.getByteArray("PIN_DES_DATA");
				if(result == RET_RESULT_SUCCESS){
					clearMsrTimer();
					setState(SwiperCtrlState.STATE_IDLE);
					// The first 8 bytes are the random value and the next 8 the encrypted PIN
					// block.
					randomByte = new byte[8];
					System.arraycopy(pinDesData, 0, randomByte, 0, 8);
					randomStr = Convert.bytesToHexString(randomByte);
					pinByte = new byte[8];
					System.arraycopy(pinDesData, 8, pinByte, 0, 8);
					pinStr = Convert.bytesToHexString(pinByte);
					if(poseeyCtrlListener != null)
						poseeyCtrlListener.onDesPinComplete(randomStr, pinStr);
				}else{
					clearMsrTimer();
					setState(SwiperCtrlState.STATE_IDLE);
					if(poseeyCtrlListener != null)
						poseeyCtrlListener.onError(result, getErrMsg(result));
				}
				break;
			case MSG_GET_MSR_DES_COMPLETE_2:
				result = dataBundle.getByte("STATUS");

				if(result == RET_RESULT_SUCCESS)
				{
					// The track lengths are signed bytes widened to int, so a byte such as 0x90
					// reaches the listener as -112.
					int track2len = dataBundle.getByte("TRACK2_LEN");
					int track3len = dataBundle.getByte("TRACK3_LEN");
					ksnStr = Convert.bytesToHexString(dataBundle.getByteArray("KSN"));
					randomStr = Convert.bytesToHexString(dataBundle.getByteArray("RANDOM"));
					strDate = Convert.bytesToHexString(dataBundle.getByteArray("DATE"));
					byte[] markedPan = dataBundle.getByteArray("MARKED_PAN");
					strMarkedPan = markedPan == null ? null : new String(markedPan);
					strTracksCry = Convert.bytesToHexString(dataBundle.getByteArray("ENCRYP_TRACKS"));

	
						int flag = 0;
						clearMsrTimer();
						setState(SwiperCtrlState.STATE_IDLE);
						if(poseeyCtrlListener!=null)
							poseeyCtrlListener.onGetXSSTrackInfoComplete(ksnStr,randomStr,strTracksCry, flag,track2len,track3len,strMarkedPan,strDate);

				}else {
					clearMsrTimer();
					setState(SwiperCtrlState.STATE_IDLE);
					if(poseeyCtrlListener != null)
						poseeyCtrlListener.onError(result, getErrMsg(result));
				}
				break;
			case MSG_GET_PAN_COMPLETE:
				result = dataBundle.getByte("STATUS");
				if(result == RET_RESULT_SUCCESS)
				{
					ksnStr = Convert.bytesToHexString(dataBundle.getByteArray("KSN"));
					randomStr = Convert.bytesToHexString(dataBundle.getByteArray("RANDOM"));
					panStr = Convert.bytesToHexString(dataBundle.getByteArray("PAN_BYTE_ARRAY"));
					// Unlike the track case, the marked PAN is not null-checked here, so a success
					// status must always come with MARKED_PAN.
					strMarkedPan = new String(dataBundle.getByteArray("MARKED_PAN"));
					strDate = Convert.bytesToHexString(dataBundle.getByteArray("DATE"));
					clearMsrTimer();
					setState(SwiperCtrlState.STATE_IDLE);
					if(poseeyCtrlListener!=null)
				poseeyCtrlListener.onGetXSSPanComplete(ksnStr,randomStr,panStr,strMarkedPan,strDate);
				}else {
					clearMsrTimer();
					setState(SwiperCtrlState.STATE_IDLE);
					if(poseeyCtrlListener != null)
						poseeyCtrlListener.onError(result, getErrMsg(result));
				}
				break;
			}
			super.handleMessage(msg);
		}

	};
}
