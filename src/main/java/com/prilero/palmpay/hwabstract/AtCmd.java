/*
 * Builds command frames for the POSEEY device, queues them and drives their exchange over AudioIO,
 * with one command outstanding at a time. Each command builder fills a 200-byte scratch frame,
 * copies it into mCmdList through addCmd2List and calls execute. execute re-stamps the head frame
 * with the current serial and LRC, starts a periodic timer and spawns a thread that writes the
 * head on each tick. The read listener registered in the constructor checks each reply's length,
 * LRC, header and serial against the head, dequeues it, stops resending, starts the next command
 * and then hands the reply to OnRspListener. The queue is changed under the AtCmd monitor, and the
 * single instance comes from getAtCmd.
 */
package com.prilero.palmpay.hwabstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Outgoing frames are laid out as header, serial, length, command, payload and a trailing LRC,
 * where the length byte counts every byte from the command up to but not including the LRC;
 * replies share this layout with a result code at index 4 and payload from index 5.
 */
public class AtCmd {
	public static final byte AT_AUDIO_LEVEL = 0x00;
	public static final byte AT_PSAM_GETSTATUS = 0x01;
	public static final byte AT_DES = 0x02;
	public static final byte AT_MSR_BEGIN = 0x03;
	public static final byte DSS_PIN_TRANSMISSION_BY_RSA = 0x04; 
	public static final byte AT_ENCRYPT = 0x05;
	public static final byte AT_UPDATE_RECORD = 0x06;
	public static final byte AT_UPDATE_TKEY = 0x07;
	public static final byte AT_AUTH_TKEY = 0x08;
	public static final byte AT_PSAM_CMD = 0x09;
	public static final byte AT_POWER_OFF_CMD = 0x0a;
	public static final byte AT_SET_POSEEY_KEY = 0x0b;
	public static final byte AT_READ_POSEEY_KEY = 0x0c;
	public static final byte AT_GET_RSA_KEY = 0x0e;
	public static final byte AT_UPDATE_SYSTEM_KEY = 0x0f;	

	public static final byte AT_CANCEL_CMD = (byte)0xfe;// 取消当前指令
	public static final byte AT_CONFIRM_CMD = (byte)0xfd; // 确认POSEEY是否收到数据
	
	public static final byte AT_RECV_TIMEOUT = 0x20;// POSEEY接收到终端的数据后，等待超时

	public static final byte PSWD_TYPE = 0x00;
	public static final byte TRACK_ENCRY_TYPE = 0x04;
	
	public static final byte PSWD_TYPE_BY_CIPHER = 0x03;
	public static final byte PAN_ENCRY_TYPE = 0x03;
	
	public static final byte DATA_TYPE = 0x01;
	public static final byte MAC_TYPE = 0x02;

	public static final byte ASCII_TYPE = 0x01;
	public static final byte BCD_TYPE = 0x00;
	public static final byte BCD_ASCII_TYPE = 0x02;
	
	private static final String TAG = "palmpay";
	
	/**
	 * Byte offsets used for both request and reply frames; a reply must be longer than RSP_RET_ID,
	 * so at least six bytes, to be looked at.
	 */
	private static final int SER_ID = 1;
	private static final int LEN_ID = 2;
	private static final int CMD_ID = 3;
	private static final int RSP_RET_ID = 4;

	/**
	 * Requests start with 0x3d, but a reply must start with this byte; a reply with any other
	 * first byte gets no callback even when its LRC passes.
	 */
	private static final byte RECV_HEAD_FLAG = 0x3b;
	
	/**
	 * Created lazily by getAtCmd, so the constructor and its read listener run only once.
	 */
	private static AtCmd atCmd = null;

	/**
	 * Last serial handed out by plusSerial and returned by the builders; execute copies it into
	 * whichever frame is at the head, so a queued frame goes out with the serial current at send
	 * time, not the one it was built with.
	 */
	private byte mSerialNum = 0;

	/**
	 * FIFO of frames whose index 0 is the command being sent or awaiting its reply; it leaves on a
	 * matching reply, a cancel queued directly behind it, emptyAllCmd or removeFirstCmd.
	 */
	private List<byte[]> mCmdList = null;

	/**
	 * cancelLastCmd sends whatever command type and serial these two fields hold when it is
	 * called.
	 */
	public byte mLastRef = 0;
	public byte mLastCmd = 0;
	
	private AudioIO mIO = null;

	public interface OnRspListener {
		void onRsp(boolean isSuccess, byte type, byte[] rspData, byte serial,  byte[] rawData);
	}

	private OnRspListener mRspListener = null;

	public static final int AUDIO_LEVEL_MIN = 1;
	public static final int AUDIO_LEVEL_MAX = 61;
	
	//发送超时处理
	private boolean resendTimerFlag = false;  	//发送定时器标志       false为不发送
	/**
	 * The timer task sets resendTimerFlag on each tick and the resend thread clears it when it
	 * acts, so each tick allows one write; resendFlag keeps that thread looping, and firstSendFlag
	 * forces the first write even if AudioIO already reports a confirmation.
	 */
	private boolean resendFlag = false;  		//重发标志位                               false为不重发
	/**
	 * Period in milliseconds between resend ticks; startRecvConfrimTimer replaces it by command
	 * type whenever the queue is not empty.
	 */
	private int sendRequestGap = 360; 				//发送延时
	private boolean firstSendFlag = false; 		//第一次发送标志              true为第一次发送数据
	private Timer resendTimer = null; 	//重发定时器
	private TimerTask resendTimerTask = null;
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized AtCmd getAtCmd() {
		if (atCmd == null) {
			atCmd = new AtCmd();
		}

		return atCmd;
	}

	/**
	 * Compare two byte in unsigned.
	 * 
	 * @param b1 data1
	 * @param b2 data2
	 * @param cmdType
	 * @return true if b1 equals b2 + 1 or cmdType is AT_AUDIO_LEVEL, otherwise false.
	 */
	private boolean unsignedByteCompare(byte b1, byte b2, byte cmdType) {
		short t1 = 0;
		short t2 = 0;
		boolean result = false;

		t1 = (short) b1;
		t1 = (short) (t1 & 0x00ff);

		t2 = (short) b2;
		t2 = (short) (t2 & 0x00ff);

		// compare only response cmd serial is correct
		if (cmdType != AT_AUDIO_LEVEL) {
			// A reply matches when its serial is the request serial plus one, compared unsigned.
			// Request 0x7F expects 0x80, which reads as 128 here rather than -128, and request 0xFF
			// expects 0x00. While an audio-level command is at the head, any reply matches
			// regardless of serial.
			if (t1 == ((t2 + 1) & 0x00ff)) 
				result = true;
			else
				result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * 重新构造序列号
	 * @return 序列号
	 */
	private byte plusSerial() {
		// Adds two per call with byte wraparound and never yields zero: from 0 it gives 2, 4 …
		// 126, then 0x80 … 0xFE, then 0x00 becomes 1, after which 3, 5 … 0xFF, 1 repeat. Builders
		// that take a serial therefore return 0 only when they reject their input.
		mSerialNum = mSerialNum > 200 ? (byte)1 : mSerialNum;
		mSerialNum+=2;
		mSerialNum = (byte) (mSerialNum == 0 ? 1 : mSerialNum);

		return mSerialNum;
	}

	/**
	 * Starts AudioIO reading unless it is already reading, so repeated calls do not start it
	 * twice.
	 */
	public void startIO() {
		if (!mIO.isReading()) {
			mIO.startRead();
		}
	}

	/**
	 * Private so getAtCmd holds the only instance; it takes the shared AudioIO and attaches the
	 * reply handler that moves the queue forward.
	 */
	private AtCmd() {
		if (mCmdList == null) {
			mCmdList = Collections.synchronizedList(new ArrayList<byte[]>());

		}

		if (mIO == null) {
			mIO = AudioIO.getAudioIO();
			mIO.setOnReadCompletionListener(new AudioIO.OnReadCompletionListener() {
				@Override
				public void onReadCompletion(byte[] data) {
					// This locks the AtCmd instance, as addCmd2List, execute, emptyAllCmd and
					// removeFirstCmd do, so the queue cannot change between its checks and reads.
					synchronized (AtCmd.this) {						
						// A reply of five bytes or fewer has no result byte at RSP_RET_ID and is
						// dropped.
						if (data == null || data.length <= RSP_RET_ID) {
							LogUtil.w(TAG, "receive data length too short");
							return;
						}
						// With no command outstanding there is no head to match a serial against,
						// so every reply is dropped.
						if (mCmdList.size() > 0) {
							byte[] item = mCmdList.get(0);
							// When the device reports a receive timeout, a head other than MSR
							// begin is copied, the whole queue is emptied and the copy is queued
							// again under a fresh serial, so any commands waiting behind it are
							// discarded. An MSR-begin head is not resent; its reply gets a
							// replaced result byte and a recomputed LRC, so it passes the checks
							// below and reaches the listener with isSuccess false.
							if(data[RSP_RET_ID] == AT_RECV_TIMEOUT) //POSEEY接收有问题，超时引发
							{								
								if(item[CMD_ID] != AT_MSR_BEGIN)
								{
									LogUtil.e("TEST","AtCmd-->onReadCompletion-->AT_RECV_TIMEOUT超时---item:" + Convert.bytesToHexString(item));
									byte[] resendCmd = new byte[item.length];
									System.arraycopy(item, 0, resendCmd, 0, item.length);
									emptyAllCmd();
									resendCmd(resendCmd);
									return;
								}
								else
								{
									data[RSP_RET_ID] = 0x14;
									data[data.length-1] = LRC(data, data.length - 1);
								}
							}
							// The head is dequeued on a matching serial with a valid LRC. A reply
							// with the right serial but a bad checksum leaves the command waiting
							// for its answer.
							if (LRC(data, data.length - 1) == data[data.length - 1]
									&& unsignedByteCompare(data[SER_ID], item[SER_ID], item[CMD_ID])) {
								mCmdList.remove(0);
							}

							if (data.length > 0) {
								byte checkValue = LRC(data, data.length - 1);
								if (checkValue != data[data.length - 1]) {
									LogUtil.e(TAG, "lrc check value check err");
								} else {
									LogUtil.i(TAG,String.format("get data cmd type: %1$02x, serial:%2$02x", data[CMD_ID], data[SER_ID]));
									if (data[0] != RECV_HEAD_FLAG) {
										LogUtil.e(TAG,"get data, but the head is not RECV_HEAD_FLAG.");
									} else if (unsignedByteCompare(data[SER_ID],item[SER_ID], item[CMD_ID ])) {
										byte[] rspData = null;
										if (mRspListener != null) {
											// Hands the reply serial and cancelWriteFlag to
											// AudioIO, then clears the resend timer, which sets
											// resendFlag false so the resend thread's loop ends,
											// and clears AudioIO's pending send data.
											mIO.currentReceiveSN = data[SER_ID];
											mIO.cancelWriteFlag = true;
											clearResendTimer();
											mIO.clearSendDataArray();
									        
											// The payload length is the length byte minus the
											// command and result bytes, copied from index 5; LEN 6
											// in a 10-byte reply gives four bytes at indices 5 to
											// 8, since 6 + 3 = 9 ≤ 10. A length of 2 or less, one
											// too long for the frame, or above 127, which reads as
											// negative, gives a null payload.
											if (data[LEN_ID] > 2 && data[LEN_ID] + 3 <= data.length) // for the cmd which have more than 2 bytes of ret data.
											{
												LogUtil.w(TAG,"data[LEN_ID]="
														+ data[LEN_ID]);
												rspData = new byte[data[LEN_ID] - 2];

												for (int i = 0; i < data[LEN_ID] - 2; i++) {
													rspData[i] = data[i + 5];
												}
												// executeNext runs before onRsp, so the next queued
												// command is already stamped and its resend thread
												// started when the listener sees this reply.
												executeNext();
												mRspListener.onRsp(data[RSP_RET_ID] == 0x00, data[CMD_ID], rspData, data[SER_ID],data);
											} else {
												executeNext();
												mRspListener.onRsp(data[RSP_RET_ID] == 0x00, data[CMD_ID], null, data[SER_ID],data);
											}
										} else {
											executeNext();
											LogUtil.w(TAG,"get rsp, but there is not rsp listener.");
										}

										// Sleeps 150 ms while still holding the AtCmd monitor, so
										// queue changes from other threads and the next reply wait
										// out this gap.
										try {
											Thread.sleep(150);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}						
									} else {
										LogUtil.w(TAG,"ser_id != rsp ser_id + 1");
									}
								}
							} else {
								LogUtil.w(TAG, "receive data length < 0");
							}
						}
					}
				}
			});
		}
	}

	/**
	 * XORs the first len bytes; a frame is valid when the result equals its last byte. For a
	 * PSAM-status frame with serial 2, 3d 02 02 01 00 gives 3c, sent as the sixth byte.
	 */
	private byte LRC(byte[] array, int len) {
		byte lrc = 0;
		for (int i = 0; i < len; i++) {
			lrc ^= array[i];
		}

		return lrc;
	}

	
    /**
     * 设置音频增益
     * @param level 音频增益
     * @return SN
     */
	public byte doAudioLevelCmd(byte level) {
		// Each builder fills a 200-byte scratch array and passes only the first i bytes to
		// addCmd2List, so a payload that would run past 200 bytes throws
		// ArrayIndexOutOfBoundsException before anything is queued.
		byte[] data = new byte[200];
		int i = 0;
		
		// Clamps to AUDIO_LEVEL_MIN..AUDIO_LEVEL_MAX on a signed byte, so 70 becomes 61 while
		// (byte) 200, which is -56, becomes 1.
		if (level > AUDIO_LEVEL_MAX) {
			level = AUDIO_LEVEL_MAX;
		}
		
		if (level < AUDIO_LEVEL_MIN) {
			level = AUDIO_LEVEL_MIN;
		}

		data[i++] = (byte) 0x3d;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_AUDIO_LEVEL;
		data[i++] = level;
		data[i++] = mIO.getReadFrequency();
		data[i++] = (byte)0x55;
		data[i++] = 0x55;		
		// Command, level, read frequency and the two fixed bytes make five, which is i - 3 with i
		// at 8. While this command is at the head, unsignedByteCompare accepts a reply with any
		// serial.
		data[LEN_ID] = 5;		
		data[i++] = LRC(data, i);	
		addCmd2List(data, i);
		execute();
		return mSerialNum;	
	}
		
	/**
	* 获取PSAM卡的状态
	*  @return SN
	*/
	public byte doGetPsamStatusCmd() {
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3d;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_PSAM_GETSTATUS;
		data[i++] = 0x00;
		
		data[LEN_ID] = 0x02;
		data[i++] = LRC(data, i);
		addCmd2List(data, i);
		execute();
		return mSerialNum;
	}

	/**
	 *  加密磁条卡的数据
	 *  @param type key index
	 *  @return SN.
	 */
	public byte doEncryptMSRCmd(byte type) {
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3d;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_DES;
		data[i++] = type;

		data[LEN_ID] = 0x02;
		data[i++] = LRC(data, i);
		addCmd2List(data, i);
		execute();
		return mSerialNum;
	}

	/**
	 * Start read MSR.
	 * @param retDataType ret type.
	 * @param encryKeyIndex key index num;
	 * @return SN.
	 */
	public byte doMSRBeginCmd(byte retDataType, byte encryKeyIndex) {
		byte[] data = new byte[200];
		int i = 0;

		LogUtil.w(TAG, "====doMSRBeginCmd");
		// Only return types 0 to 4 are accepted; any other value is logged and 0 is returned
		// without taking a serial or queueing anything.
		if (retDataType == PSWD_TYPE || retDataType == PAN_ENCRY_TYPE || retDataType == TRACK_ENCRY_TYPE || retDataType == 1 || retDataType == 0x02)
		{		
			data[i++] = (byte) 0x3D;
			data[i++] = plusSerial();
			data[i++] = 0x00;
			data[i++] = AT_MSR_BEGIN;
			data[i++] = retDataType;
			data[i++] = encryKeyIndex;
			data[LEN_ID] = 0x03;
			data[i++] = LRC(data, i);
			addCmd2List(data, i);
			execute();
			return mSerialNum;
		} else {
			LogUtil.e(TAG, "doMSRBeginCmd() param error. retType=" + retDataType);
			return 0;
		}	
	}

	/**
	 * Encrypt data which is input.
	 * @param keyDataType data type of the data which need to be encrypted.
	 * @param encryptKeyIndex key index num.
	 * @param encryptData the data which need encrypted.
	 * @return SN
	 */
	public byte doEncryptDataCmd(byte keyDataType, byte encryptKeyIndex, byte[] encryptData) {

		byte[] data = new byte[200];
		int i = 0;

		// Accepts the same five values 0 to 4 under different names; other values return 0 and
		// queue nothing.
		if (keyDataType == DATA_TYPE || 
			keyDataType == MAC_TYPE  || 
			keyDataType == PSWD_TYPE || 
			keyDataType == PSWD_TYPE_BY_CIPHER ||
			keyDataType == TRACK_ENCRY_TYPE ) {
			data[i++] = (byte) 0x3d;
			data[i++] = plusSerial();
			data[i++] = 0x00;
			data[i++] = AT_ENCRYPT;
			data[i++] = keyDataType;
			data[i++] = encryptKeyIndex;
			// The data count goes out as one byte before the data; 8 bytes of data leave i at 15,
			// giving a length field of 12 and a 16-byte frame.
			data[i++] = (byte) encryptData.length;
			for (int j = 0; j < encryptData.length; j++) {
				data[i++] = encryptData[j];
			}

			data[LEN_ID] = (byte) (i - 3);
			data[i++] = LRC(data, i);
			addCmd2List(data, i);

			execute();
			return mSerialNum;
		} else {
			LogUtil.e(TAG, "doEncryptDataCmd() param error. encType=" + keyDataType);
			return 0;
		}
	}

	/**
	 * One record for doUpdateRecordCmd, where length says how many bytes of data follow index and
	 * length; as a non-static inner class it is created through an AtCmd instance.
	 */
	public class RecordFile{
		public byte index;
		public byte   length;
		public byte[] data;
	}

   /**
    *  update records
    *  @param total: how many record 
    *  @param list the records
    *  @return SN
    * */
	public byte  doUpdateRecordCmd(byte total,RecordFile[] list)
	{
		byte[] data = new byte[200];
		int cmdPos = 0;
		// total is a signed byte, so counts of 128 or more read as negative and are rejected like
		// zero; list must hold at least total entries.
		if(total > 0)
		{		
			data[cmdPos++] = (byte) 0x3D;
			data[cmdPos++] = plusSerial();
			data[cmdPos++] = 0x00;
			data[cmdPos++] = AT_UPDATE_RECORD;
			data[cmdPos++] = total;
			// Each record is written as index, length, then length data bytes; records of 3 and 5
			// bytes fill 5 + 2 + 3 + 2 + 5 = 17 bytes, giving a length field of 14.
			for(int i = 0;i < total;i ++)
			{
				data[cmdPos++]= list[i].index;
				data[cmdPos++] = list[i].length;
				for(int j = 0;j < list[i].length;j ++)
				{
					data[cmdPos++] = list[i].data[j];	
				}	
			}
			data[LEN_ID] = (byte) (cmdPos - 3);
			data[cmdPos++] = LRC(data, cmdPos);
			addCmd2List(data, cmdPos);
			execute();
			return mSerialNum;
		}
		else
		{
			LogUtil.e(TAG, "doUpdateRecordCmd() param error. count=" + total);
			return 0;
		}
	}
	/**
	 * @param extend
	 *            first 8-byte key block.
	 * @param frush
	 *            second 8-byte key block.
	 *  @return SN
	 */
	public byte doUpdateTKeyCmd(byte[] extend, byte[] frush) {
		byte[] data = new byte[200];
		int i = 0;
		
		// Both blocks must be exactly 8 bytes, which gives a length field of 17: the command plus
		// 16 key bytes.
		if( extend.length == 8 && frush.length == 8)
		{
			data[i++] = (byte) 0x3D;
			data[i++] = plusSerial();
			data[i++] = 0x00;
			data[i++] = AT_UPDATE_TKEY;
			for (int j = 0; j < extend.length; j++) {
				data[i++] = extend[j];
			}
			for (int j = 0; j < frush.length; j++) {
				data[i++] = frush[j];
			}

			data[LEN_ID] = (byte) (i - 3);
			data[i++] = LRC(data, i);
			addCmd2List(data, i);

			execute();
			return mSerialNum;
		} else {
			LogUtil.e(TAG, "doUpdateTKeyCmd() param error. ex.length="
					+ extend.length + ", in.length=" + frush.length);
			return 0;
		}
	}
	/**
	 * Generate a t key.
	 * @param sam
	 *			the id of psam card
	 * @return SN
	 */
	public byte doGenerateTKeyCmd(byte[] sam) {
		byte[] data = new byte[200];
		int i = 0;
		
		// Only an 8-byte id is accepted, giving a length field of 9.
		if( sam.length == 8)
		{
			data[i++] = (byte) 0x3D;
			data[i++] = plusSerial();
			data[i++] = 0x00;
			data[i++] = AT_AUTH_TKEY;
			for (int j = 0; j < sam.length; j++) {
				data[i++] = sam[j];
			}

			data[LEN_ID] = (byte) (i - 3);
			data[i++] = LRC(data, i);
			addCmd2List(data, i);

			execute();
			return mSerialNum;
		} else {
			LogUtil.e(TAG, "doGenerateTKeyCmd() param error. psam.length="
					+ sam.length);
			return 0;
		}
	}

	/**
	 *  PSAM指令
	 *	@param cla
	 *	@param ins
	 *	@param p1
	 *	@param p2
	 *	@param lc
	 *	@param le
	 *	@param data
	 *	@return SN
	 */
	public byte doPsamCmd(byte cla, byte ins, byte p1, byte p2, byte lc, byte le, byte[] data) {
		// lc and le are copied as given and independently of data.length, and the length field
		// becomes 7 plus data.length, so 5 bytes of data give 12.
		byte[] cmd = new byte[200];
		int cmdPos = 0;
		cmd[cmdPos++] = (byte) 0x3D;
		cmd[cmdPos++] = plusSerial();
		cmd[cmdPos++] = 0x00;
		cmd[cmdPos++] = AT_PSAM_CMD;
		cmd[cmdPos++] = cla;
		cmd[cmdPos++] = ins;
		cmd[cmdPos++] = p1;
		cmd[cmdPos++] = p2;
		cmd[cmdPos++] = lc;
		cmd[cmdPos++] = le;
		for (int i = 0; i < data.length; i++) {
			cmd[cmdPos++] = data[i];
		}

		cmd[LEN_ID] = (byte) (cmdPos - 3);
		cmd[cmdPos++] = LRC(cmd, cmdPos);
		addCmd2List(cmd, cmdPos);
		execute();
		return mSerialNum;
	}
	

	 /**
	   *  取消当前指令
	   * @return SN.
	   */
	public byte cancelCmd() {
		// A serial is taken before the empty check, so with nothing queued the serial still
		// advances and 0 is returned. The payload names the head's command type and serial;
		// execute drops that head only when this cancel sits directly behind it, which happens
		// when the head was the only queued command.
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_CANCEL_CMD;
		if (mCmdList.size() == 0) {
			return 0;
		} else {
			data[i++] = mCmdList.get(0)[CMD_ID];
			data[i++] = mCmdList.get(0)[SER_ID];
		}
		data[LEN_ID] = (byte) 0x03;
		data[i++] = LRC(data, i);

		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}

	
	/**
	 *   取消上一条指令
	 * @return SN.
	 */
	public byte cancelLastCmd() {
		// Unlike cancelCmd it does not look at the queue, and the same drop-the-head rule in
		// execute applies once it is queued.
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_CANCEL_CMD;
		data[i++] = mLastCmd;
		data[i++] = mLastRef;
		data[LEN_ID] = (byte) 0x03;
		data[i++] = LRC(data, i);

		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}
	
	/**
	 * Device Power off..
	 * @return SN
	 */
	public byte devicePowerOffCmd() {
		// Queued like any other command, so it waits behind whatever is already at the head.
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_POWER_OFF_CMD;
		data[i++] = 0x00;
		data[LEN_ID] = 0x02;
		data[i++] = LRC(data, i);
		addCmd2List(data, i);

		execute();
		return mSerialNum;

	}

	 /**
      * 获取RSA公钥
      * @param cmdType 命令类型
      * @return SN
      */
	public byte getRsaPublicKeyCmd(byte cmdType){
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_GET_RSA_KEY;
		data[i++] = cmdType;

		data[LEN_ID] = 0x02;
		data[i++] = LRC(data, i);
		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}
	 /**
     * update the system keys
     * @param encryptFlag 端密钥索引
     * @param value16 最新加密的主密钥
     * @return SN
     */
	public byte updateSystemKeyCmd(byte[]  encryptFlag,byte[][]  value16){
		// A count byte is followed by each key index and the 16 bytes of value16 at the same
		// position; two keys give 5 + 34 = 39 bytes and a length field of 36. value16 needs at
		// least encryptFlag.length rows of 16 bytes, and more than 11 keys exceed the 200-byte
		// frame.
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_UPDATE_SYSTEM_KEY;
		data[i++] = (byte)encryptFlag.length;
		for(int j = 0; j < encryptFlag.length; j ++)
		{	
			data[i++] = encryptFlag[j];
			// 加密密钥数据	
			for(int k = 0; k < 16; k ++)
			{
				data[i++] = value16[j][k];
			}					
		}	
		data[LEN_ID] = (byte) (i - 3);
		data[i++] = LRC(data, i);
		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}
	
	public byte setPoseeyKey(byte[] keys){
		
		LogUtil.d("setPoseeyKey", "setPoseeyKey.......");
		
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_SET_POSEEY_KEY;
		// The key bytes follow a leading 0xaa byte and are followed by their own XOR, and both
		// extra bytes count in the length field; 16 key bytes give a length field of 19.
		data[i++] = (byte)0xaa;
		for(int k = 0; k < keys.length; k ++)
		{
			data[i++] = keys[k];
		}					
		data[i++] = LRC(keys,keys.length);
		data[LEN_ID] = (byte) (i - 3);
		data[i++] = LRC(data, i);
		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}
	
	public byte clearPoseeyKey(){
		LogUtil.d("clearPoseeyKey", "setPoseeyKey.......");		
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_SET_POSEEY_KEY;
		// Same layout as setPoseeyKey, with 0xff in place of 0xaa and a fixed key block taken from
		// the hex string.
		data[i++] = (byte)0xff;
		byte[] keys =  Convert.hexStringToByte("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
		for(int k = 0; k < keys.length; k ++)
		{
			data[i++] = keys[k];
		}					
		data[i++] = LRC(keys,keys.length);
		data[LEN_ID] = (byte) (i - 3);
		data[i++] = LRC(data, i);
		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}
	public byte readPoseeyKey(){
		
		LogUtil.d("readPoseeyKey", "readPoseeyKey.......");
		
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = plusSerial();
		data[i++] = 0x00;
		data[i++] = AT_READ_POSEEY_KEY;
		data[i++] = (byte)0x00;
		data[LEN_ID] = 0x02;
		data[i++] = LRC(data, i);
		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}
	
	/**
     * confirm poseey  receive data or not
     * @return SN
     */
	public byte confirmRecvCmd()
	{
		// The zero serial written here is replaced by execute, and no new serial is taken, so this
		// returns the serial of the last built command.
		byte[] data = new byte[200];
		int i = 0;

		data[i++] = (byte) 0x3D;
		data[i++] = 0x00;
		data[i++] = 0x00;
		data[i++] = AT_CONFIRM_CMD;
		data[i++] = 0;
		data[i++] = 0;

		data[LEN_ID] = 0x03;
		data[i++] = LRC(data, i);
		addCmd2List(data, i);

		execute();
		return mSerialNum;
	}
	
	/**
	 * resend last command..
	 * @param oldCmd
	 *            the previous command data
	 * @return SN
	 */
	private byte resendCmd(byte[] oldCmd) {
		// The copy gets a new serial, and execute stamps the same mSerialNum on it again once the
		// copy reaches the head, which is immediate after the caller emptied the queue.
		byte[] newCmd = new byte[oldCmd.length];
		
		System.arraycopy(oldCmd, 0, newCmd, 0, oldCmd.length);
		newCmd[SER_ID] = plusSerial();
		addCmd2List(newCmd, newCmd.length);
		execute();
		return mSerialNum;
	}

	private void executeNext() {
		execute();
	}

	/**
	 * Copies only the first length bytes, trimming the scratch array so that the copy's last
	 * element is the LRC that execute recomputes; a length of zero queues nothing.
	 */
	private void addCmd2List(byte[] data, int length) {
		synchronized (this) {
			if (length > 0) {
				byte[] tempData = new byte[length];
				for (int i = 0; i < length; i++) {
					tempData[i] = data[i];
				}
				mCmdList.add(tempData);
			}
		}
	}

	private void execute() {
		
		LogUtil.i(TAG, "[before exec, cmdlist total=" + mCmdList.size());

		synchronized (this) {
			//删除当前执行的指令 
			if (mCmdList.size() > 1 ) {
				if ( mCmdList.get(1)[CMD_ID] == AT_CANCEL_CMD) {
					LogUtil.i(TAG, "abort current cmd. cur cmd type:" + mCmdList.get(0)[CMD_ID]
					              + ", cur cmd serial:" + mCmdList.get(0)[SER_ID]);
					mCmdList.remove(0);
				}
			}

			if (mCmdList.size() > 0) {
				byte[] data = mCmdList.get(0);
				//重新设置序列号
				data[SER_ID] = mSerialNum;
				data[data.length - 1] = LRC(data, data.length - 1);
				clearResendTimer();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(data[CMD_ID] == AT_CONFIRM_CMD) //确认接收指令，不使用发送超时
				{
					// When a confirm frame reaches the head it is written once with no resend
					// timer, and then the whole queue is emptied, including anything queued behind
					// it.
					mIO.write(mCmdList.get(0), mCmdList.get(0).length);
					emptyAllCmd();
					return;
				}
				else //非确认指令
				{
					// The timer sets resendTimerFlag at once, so the thread writes the head on its
					// first pass, and firstSendFlag stops a confirmation already reported by
					// AudioIO from skipping that first write.
					startRecvConfrimTimer();//发送超时处理
					resendFlag = true;
					firstSendFlag = true;
					mIO.audcom_clearconfirmstatus();			
					new Thread(){
						@Override
						public void run() {
							// Writes the current head once per timer tick for as long as
							// resendFlag stays set. It returns when mIO.audcom_confirmstatus() is
							// true after the first write, after flushing and stopping the audio
							// track, or when the queue is empty or SwiperCtrl.poseeyPlugged is
							// false.
							do
							{
								if(resendTimerFlag)
								{
									resendTimerFlag = false;
									if(mCmdList.size() > 0 && SwiperCtrl.poseeyPlugged)
									{										
										//判断底座是否收到重复发送的数据，已收到数据不需要重发
										if( mIO.audcom_confirmstatus() && firstSendFlag ==false  )
										{
											LogUtil.w(TAG, "===mIO.audcom_confirmstatus() = true");
											mIO.getAudioTrack().flush();
											mIO.getAudioTrack().stop();
											clearResendTimer();
											return; //确认到，跳出该线程，因为每次执行命令时都会开启该线程
										}
										else
										{
											//底座未收到数据，重发								
											LogUtil.w(TAG, "===resend timer send data ");
											try
											{
												// Sends whatever frame is at the head at the moment
												// of writing, not a copy taken when the thread
												// started.
												mIO.write(mCmdList.get(0), mCmdList.get(0).length);
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}	
										}
									}
									else
									{
										return;
									}
								}
								firstSendFlag = false;
							}while(resendFlag);
						}
                        
					}.start();
					LogUtil.i(TAG, "Send a command.");
				}
			} else {
				LogUtil.i(TAG, "No command in list to send.");
			}
		}

		LogUtil.i(TAG, "[after exec, cmdlist total=" + mCmdList.size());
	}

	/**
	 * Without a listener, matching replies still advance the queue but their data is dropped.
	 */
	public void setOnRspListener(OnRspListener listener) {
		mRspListener = listener;
	}

	/**
	 * Recreates the list if it is null so later uses of mCmdList find one; emptying it leaves the
	 * resend timer running, which release also stops.
	 */
	public void emptyAllCmd() {
		synchronized (this) {
			if (mCmdList == null) {
				mCmdList = Collections.synchronizedList(new ArrayList<byte[]>());
			} else {
				mCmdList.clear();
			}
		}
	}
	
	/**
	 * Cancels the task and the timer and clears both flags, so a resend thread's loop stops at its
	 * next check unless execute has set resendFlag again.
	 */
	protected void clearResendTimer() {
		
		if (resendTimerTask != null) {
			resendTimerTask.cancel();
			resendTimerTask = null;
		}
		if (resendTimer != null) {
			resendTimer.cancel();
			resendTimer.purge();
			resendTimer = null;
		}
		
		resendTimerFlag = false;
		resendFlag = false;
	}

	/**
	 * Picks the period from the head command: 450 ms for MSR begin, 700 ms for DES and 500 ms
	 * otherwise, keeping the previous gap when the queue is empty. resendTimerFlag is set now and
	 * again every period after that.
	 */
	protected void startRecvConfrimTimer() {
		if (mCmdList.size() > 0) {
			
			if(mCmdList.get(0)[CMD_ID]== AT_MSR_BEGIN){
				sendRequestGap = 450;
			}
			else if(mCmdList.get(0)[CMD_ID] == AT_DES)//对磁条卡数据加密，延时加长
			{
				sendRequestGap = 700;
			}
			else
			{
				sendRequestGap = 500;
			}
		}
		resendTimerFlag = true;
		resendTimer = new Timer();
		resendTimerTask = new TimerTask(){
			@Override
			public void run(){
				resendTimerFlag = true;
			}
		};
		resendTimer.schedule(resendTimerTask, sendRequestGap, sendRequestGap);
		
	}
	
	/**
	 * Drops the head without touching the resend timer, and starts no next command.
	 */
	public synchronized void removeFirstCmd() {
		if (mCmdList.size() > 0) {
			mCmdList.remove(0);
		}
	}
	
	/**
	 * Stops resending before emptying the queue, and leaves the listener and AudioIO attached.
	 */
	public void release() {
		clearResendTimer();
		emptyAllCmd();
	}

	public AudioIO getmIO() {
		return mIO;
	}

	/**
	 * The value lasts only until startRecvConfrimTimer next runs with a queued command, which
	 * execute does on every send that is not a confirm.
	 */
	public void setSendRequestGap(int gap) {
		sendRequestGap = gap;
	}
}
