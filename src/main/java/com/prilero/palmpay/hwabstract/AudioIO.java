/*
 * Exchanges byte frames with an external device over audio. Outgoing frames are turned into 16-bit
 * PCM by native encode routines and played on an AudioTrack, and microphone input from an
 * AudioRecord is decoded natively into frames for the read listener. getAudioIO builds one
 * instance lazily; its constructor probes which recording rates the platform accepts, initialises
 * the native codec and starts a send thread that drains the queue filled by write. Reading needs
 * restart() first, since only it creates the recorder, and the reader thread releases that
 * recorder when it stops. A calibration thread tries each supported rate, optionally playing a
 * native calibration signal from a timer, then stores the chosen rate and volume in static fields
 * and signals SwiperCtrl.handler2. The flags are plain fields written and read by caller threads,
 * the send thread, the reader thread and timer threads.
 */
package com.prilero.palmpay.hwabstract;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.ConditionVariable;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that interacts with Audio peripheral.
 * 
 * This class can initialize objects to send and receive audio data,and has
 * encoder and decoder function to launch a sound playback and receive and
 * decode a sound as well + this is a singlton.
 */

public class AudioIO {

	
	private static final String TAG = "palmpay";
	/**
	 * Playback sample rate in Hz for every AudioTrack built here unless setWriteFrequency changes
	 * it.
	 */
	public static final int WRITE_FREQUENCY_DEFAULT = 8000;
	private static final int PLAYSTATE_STOPPED = 1;

	/**
	 * Equal to the 44.1k index, so the read rate starts at 44100 Hz until probing or calibration
	 * changes it.
	 */
	public static final byte READ_FREQUENCY_DEFAULT = 0;
	private static AudioIO audioIO;

	private AudioTrack audioTrack = null;
	private AudioRecord audioRecord = null;
	private AudioRecord caliRecord = null;
	private short[] mCaliReadBuff = null;
	private static final boolean DEBUT_FLAG = false;
	public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private int threadTime = 0;

	private boolean audcomReadFlag = false;
	/**
	 * Gates the write loop in writeData. close, closeAudioTrack and clearSendDataArray clear it to
	 * cut a frame short, and restart or a frame with a new sequence byte or a confirm command sets
	 * it again.
	 */
	private boolean audcomWriteFlag = false;
	private Thread audcomReaderThread = null;
	/**
	 * Sequence byte, data[1], of the last frame passed to writeData, compared with the next frame
	 * to decide whether writing resumes.
	 */
	private byte bkSN= (byte) 0xde;
	/**
	 * Asks onMarkerReached to stop and flush the track once the current frame has played.
	 */
	private boolean stopAudioTrackFlag = false;
	
	private SwiperStartEndListener swiperStartEndListener; 

	public static final byte READ_FREQUENCY_44100_INDEX = 0;
	public static final byte READ_FREQUENCY_32000_INDEX = 1;
	public static final byte READ_FREQUENCY_16000_INDEX = 2;
	public static final byte READ_FREQUENCY_8000_INDEX = 3;

	/**
	 * Static index of the recording rate that restart() uses: 0 is 44100, 1 is 32000, 2 is 16000
	 * and 3 is 8000.
	 */
	private static byte readFrequency = READ_FREQUENCY_DEFAULT;
	private static byte readVolume = 0x23;
	/**
	 * Number of rate indices the constructor probes, 0 to 3.
	 */
	private byte readFreqMax = 4;
	/**
	 * Supported recording rate indices in probe order, with 0x55 in every unused slot.
	 */
	private byte[] readFrequencyTable;
	
	private int writeFrequency = WRITE_FREQUENCY_DEFAULT;

	/**
	 * Twice AudioTrack's minimum buffer in bytes, set in restart(). writeData pads each frame to
	 * at least half of it in samples.
	 */
	private int mPlayBufSize;
	/**
	 * Recording frame size. It is used as the short length of mReadbuffer, half of it is read per
	 * pass, and twenty times it is given to AudioRecord in bytes.
	 */
	private int mRecBufSize;
	private short[] mWriteData = null;
	private short[] mReadbuffer = null;

	public boolean cancelWriteFlag = false;
	public int cancelWriteSN = 0;
	public int currentReceiveSN = 0;
	/**
	 * Counts the recorded buffers dropped before decoding starts.
	 */
	public int cancelDecodeReadDataCNT = 0;

	private byte[] caliSupportVolume441k = new byte[4];
	private byte[] caliSupportVolume32k = new byte[4];
	private byte[] caliSupportVolume16k = new byte[4];
	private boolean caliSupport441k = false;
	private boolean caliSupport32k = false;
	private boolean caliSupport16k = false;
	/**
	 * Static count of running calibration threads, used to let only one calibration run at a time.
	 */
	private static int caliThreadtimes = 0;

	private Timer caliStartSendTimer = null;
	private TimerTask caliStartSendTimerTask = null;
	// for audio calibrate
	private Timer calibrateTimer = null;
	private TimerTask calibrateTimerTask = null;
	private short[] mCaliWriteData = null;
	private int mCaliReadBuffSize;
	private OnWriteCompletionListener mWriteCompletionListener = null;
	private OnReadCompletionListener mReadCompletionListener = null;
	
	/**
	 * True from the start of a reader thread until it exits, so writeData does not start a second
	 * one.
	 */
	private boolean isAudcomReaderRun = false;

	private Thread sendThread = null;
	private boolean sendThreadFlag = false;
	/**
	 * Frames waiting for the send thread, oldest first. The list is synchronized, and the send
	 * thread also locks it while taking the head.
	 */
	private List<byte[]> sendDataList = Collections.synchronizedList(new ArrayList<byte[]>());
	private byte bkSendSN=0;
	private byte bkSendCMD=(byte) 0x55;
	private Thread caliThread = null;
	private boolean caliThreadFlag = false;
	/**
	 * True from when writeData hands samples to the track until the end marker fires.
	 * clearSendDataArray uses it to decide whether to stop the track at once.
	 */
	private boolean audioTrackWritingFalg=false;
	AudioTrack caliTrack = null;
	int mCaliPlayBuffSize=0;
	/**
	 * Closed while the reader thread is blocked in AudioRecord.read and opened after each read
	 * returns.
	 */
	private ConditionVariable condition= new ConditionVariable();
	private boolean changeFrenquenceFlag = false;

	/**
	 * Runs once, from getAudioIO. It probes recording rates, initialises the native codec and
	 * starts the send thread.
	 */
	private AudioIO() {
		// At most four slots get filled, so slot 4 always stays 0x55 and marks the end of the
		// table.
		readFrequencyTable = new byte[5];
		readFrequencyTable[0] = (byte) 0x55;
		readFrequencyTable[1] = (byte) 0x55;
		readFrequencyTable[2] = (byte) 0x55;
		readFrequencyTable[3] = (byte) 0x55;
		readFrequencyTable[4] = (byte) 0x55;
		byte recordCnt = 0;
		int bkbuffsize = 0;
		int readFrequencyValue = 0;
		/*check support samplerates*/
		while (readFrequency < readFreqMax) {
			// probe order is 44.1k, 16k, 32k, 8k; the table entries are
			// remapped to the index constants below
			if (readFrequency == READ_FREQUENCY_44100_INDEX) {
				readFrequencyValue = 44100;
			} else if (readFrequency == READ_FREQUENCY_32000_INDEX) {
				readFrequencyValue = 16000;
			} else if (readFrequency == READ_FREQUENCY_16000_INDEX) {
				readFrequencyValue = 32000;
			} else {
				readFrequencyValue = 8000;
			}
			// A rate is only tried when getMinBufferSize accepts it. The minimum itself is then
			// replaced by a fixed frame size.
			mRecBufSize = AudioRecord.getMinBufferSize(readFrequencyValue, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (mRecBufSize != AudioRecord.ERROR_BAD_VALUE
					&& mRecBufSize != AudioRecord.ERROR) {
				// Integer division drops the fraction. 44100 gives 44 * 100 * 2 = 8800, 16000
				// gives 3200 and 8000 gives 1600.
				mRecBufSize = readFrequencyValue/1000 * 100 * 2;
				audioRecord = new AudioRecord(AudioSource.MIC,readFrequencyValue, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mRecBufSize*20);
				// Each recorder that initialises adds its index to the next slot. Every probe
				// recorder is released straight after, so none stays open.
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					readFrequencyTable[recordCnt]=readFrequency;
					if (recordCnt==0){
						bkbuffsize=mRecBufSize;
					}
					// Indices 1 and 2 probed each other's rate, so the stored entry is swapped to
					// name the rate actually tested. With all four rates working the table becomes
					// {0, 2, 1, 3, 0x55}.
					if (readFrequency == READ_FREQUENCY_32000_INDEX){
						readFrequencyTable[recordCnt]=READ_FREQUENCY_16000_INDEX;
					}else if (readFrequency == READ_FREQUENCY_16000_INDEX){
						readFrequencyTable[recordCnt]=READ_FREQUENCY_32000_INDEX;
					}
					recordCnt++;
				}
				audioRecord.release();
				audioRecord =null;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
			readFrequency++;
		}
		mRecBufSize = bkbuffsize;
		// The active rate becomes the first supported one, so 44.1k wins whenever it initialised.
		// If none did, readFrequency takes 0x55, which restart() resets to index 0.
		readFrequency=readFrequencyTable[0];

		/*Initiate core with the last probed sample rate*/
		mRecBufSize = readFrequencyValue/1000 * 100 * 2;
		// The last branch of the loop always sets 8000, so the codec starts with a 1600-sample
		// frame at 8000 Hz. restart() later passes the chosen rate through audcom_setsamplerate.
		audcom_init(mRecBufSize, readFrequencyValue);


		//create thread to send data 
		sendThreadFlag = true;
		// The send queue is served first in, first out. Each frame is taken under the list's lock
		// and written with writeData, which blocks until the frame is queued to the track, and the
		// queue is polled every 20 ms when empty.
		sendThread = new Thread() {
			@Override
			public void run() {
				while (sendThreadFlag) {
					byte[] sendTmp = null;
					synchronized (sendDataList) {
						if (sendDataList.size() > 0) {
							sendTmp = sendDataList.remove(0);
						}
					}
					if (sendTmp != null) {
						writeData(sendTmp, sendTmp.length);
					} else {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				super.run();
			}
		};
		sendThread.start();
	}

	/**
	 * Gets the AudioIO object, creates it if it was not initiate before.
	 * 
	 * @return Instance of AudioIO
	 */
	public synchronized static AudioIO getAudioIO() {
		// Synchronized so only one instance is built. The first call pays for the constructor's
		// probing and thread start, and later calls return that instance.
		if (audioIO == null) {
			audioIO = new AudioIO();
		}
		return audioIO;
	}

	public byte[] audcomEncrpytedpwd(byte[] dataIn) {

		return audcom_encrpytedpwd(dataIn);
	}

	/**
	 * Builds the playback track if none exists, re-enables writing and discards queued playback.
	 * When no recorder exists it builds one at the current readFrequency, or returns without one
	 * when getMinBufferSize rejects the rate.
	 */
	public void restart() {
		if (audioTrack == null) {
			mPlayBufSize = AudioTrack.getMinBufferSize(writeFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			LogUtil.i(TAG, "track mini buf = " + mPlayBufSize);
			if (mPlayBufSize == AudioRecord.ERROR_BAD_VALUE
					|| mPlayBufSize == AudioRecord.ERROR) {
				return;
			}
			// The value is in bytes, so half of it is the sample count that writeData pads frames
			// to.
			mPlayBufSize = mPlayBufSize * 2;
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						writeFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
						mPlayBufSize, AudioTrack.MODE_STREAM);

			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}
			audioTrack
					.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

						public void onPeriodicNotification(AudioTrack track) {
							LogUtil.e(TAG, "====audiotrack play end ");
						}

						// Fires when playback reaches the marker writeData sets after each frame.
						// Only then is a deferred stop from a confirm frame or clearSendDataArray
						// carried out, and audioTrackWritingFalg cleared.
						public void onMarkerReached(AudioTrack track) {
							if (stopAudioTrackFlag) {
								audioTrack.stop();
								audioTrack.flush();
								stopAudioTrackFlag = false;
								LogUtil.e(TAG, "====audiotrack stop end");
							}
							audioTrackWritingFalg =false;
							LogUtil.e(TAG,
									"====audiotrack play end onMarkerReached");
						}
					});
		}
		// Writing is re-enabled after close, closeAudioTrack or clearSendDataArray cleared the
		// flag. stop and flush then drop any samples left over.
		audcomWriteFlag = true;
		audioTrack.stop();
		audioTrack.flush();
		if (audioRecord == null) {
			// Values outside 0 to 3, such as the 0x55 left by failed probes, fall back to the
			// 44.1k index.
			if (readFrequency >= readFreqMax){
				readFrequency = READ_FREQUENCY_DEFAULT;
			}
			int readFrequencyValue = 8000;
			if (readFrequency == READ_FREQUENCY_44100_INDEX) {
				readFrequencyValue = 44100;
			} else if (readFrequency == READ_FREQUENCY_32000_INDEX) {
				readFrequencyValue = 32000;
			} else if (readFrequency == READ_FREQUENCY_16000_INDEX) {
				readFrequencyValue = 16000;
			}
			mRecBufSize = AudioRecord.getMinBufferSize(readFrequencyValue, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			LogUtil.i(TAG, "record mini buf = " + mRecBufSize);
			
			if (mRecBufSize == AudioRecord.ERROR_BAD_VALUE
					|| mRecBufSize == AudioRecord.ERROR) {
				LogUtil.e(TAG, "== AudioRecord restart error!!!");
				return;
			}
			// Same frame formula as the constructor: 32000 gives 6400 and 16000 gives 3200. The
			// native decoder learns the new frame size and rate before the recorder is built.
			mRecBufSize = readFrequencyValue/1000 * 100 * 2;
			audcom_setsamplerate(mRecBufSize, readFrequencyValue);

			LogUtil.i(TAG, "Audio new record.");
			
			try {
				audioRecord = new AudioRecord(AudioSource.MIC, readFrequencyValue, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mRecBufSize * 20);
				// One retry after 20 ms: a recorder that fails to initialise is released and
				// rebuilt once. startRead checks the final state.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LogUtil.e(TAG,
							"=====Audio new record sleep and restart.");
					audioRecord.release();
					audioRecord = new AudioRecord(AudioSource.MIC,
							readFrequencyValue, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, mRecBufSize * 20);
				}
			} catch (IllegalArgumentException iae) {
				LogUtil.e(TAG, "========Audio new record error.");
				iae.printStackTrace();
			}

			// Allocated only when absent. The reader thread and close set it to null, so the next
			// restart sizes it for the current rate.
			if (mReadbuffer == null) {
				mReadbuffer = new short[mRecBufSize];
			}
		}
	}

	/**
	 * Logs a frame as space-separated two-digit hex bytes, prefixed by ==>> when sent and <<==
	 * when received. For example, bytes 0x3b and 0x01 sent give "==>> 3b 01 ". Every branch logs
	 * at warn level, and data[0] is read, so data must not be empty.
	 */
	private void printfData(byte[] data, int len, boolean out) {
		String s = "";
		if (out) {
			s += "==>> ";
		} else {
			s += "<<== ";
		}
		for (int i = 0; i < len; i++) {
			s += String.format("%1$02x ", data[i]);
		}
		if (data[0] == (byte) 0x3b || data[0] == 0x3e) {
			if (out || data[0] == 0x3c) {
				LogUtil.w(TAG, s);
			} else {
				LogUtil.w(TAG, s);
			}
		} else {
			LogUtil.w(TAG, s);
		}
	}

	/**
	 * Writes data to audioTrack to send it to the device.
	 * 
	 * @param data
	 *            data to be send
	 * @param len
	 *            length of the data.
	 */
	public void write(byte[] data, int len) {
		// The first len bytes are copied so the caller may reuse its array. The send thread plays
		// the copy later, so this returns without waiting.
		byte[] sendData = new byte[len];
		System.arraycopy(data, 0, sendData, 0, len);
		sendDataList.add(sendData);
		LogUtil.i(TAG, "===the senddata list size="+sendDataList.size());
	}

	/**
	 * Writes data to audioTrack to send it to the device.
	 * 
	 * @param data
	 *            data to be send
	 * @param len
	 *            length of the data.
	 */
	public void writeData(byte[] data, int len) {
		// Builds a track with the current mPlayBufSize when restart() has not. No position
		// listener is attached to a track built here.
		if (audioTrack == null) {
			audcomWriteFlag = true;
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						writeFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
						mPlayBufSize, AudioTrack.MODE_STREAM);

			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();

			}
		}
		
		// Writing resumes when the sequence byte differs from the previous frame or the command
		// byte is AT_CONFIRM_CMD. A repeat of the same sequence after writing was cleared is
		// skipped by the write loop. data must hold at least four bytes.
		if (bkSN != data[1] || data[3] == AtCmd.AT_CONFIRM_CMD) {
			audcomWriteFlag=true;
			if (data[3]==AtCmd.AT_CONFIRM_CMD){
				stopAudioTrackFlag=true;
			}
		}
		bkSN = data[1];
		if (audioTrack != null) {
			// Replaces mWriteData with the native encoding of the frame.
			convert4Write(data, len);
			LogUtil.i(TAG, "track mini buf = " + mPlayBufSize
					+ ", write data.length = " + mWriteData.length);
			int state = audioTrack.getPlayState();
			// A stopped track, for example after restart() or a deferred stop, is started again
			// before writing.
			if (state == AudioTrack.PLAYSTATE_STOPPED) {
				LogUtil.i(TAG, "audioTrack.play()==");
				audioTrack.play();
			}
			int nWrite = 0;
			int writeLen;
			// Short frames are padded with silence to half of mPlayBufSize. If the minimum were
			// 1024 bytes, mPlayBufSize is 2048 and a 600-sample frame goes out as 1024 samples.
			if (mPlayBufSize/2 < mWriteData.length) {
				writeLen = mWriteData.length;
			} else {
				writeLen = mPlayBufSize/2;
			}
			short tmpData[] = new short[writeLen];
			for (int i = 0; i < tmpData.length; i++) {
				tmpData[i] = 0;
			}
			System.arraycopy(mWriteData, 0, tmpData, 0, mWriteData.length);
			// Head position in frames before writing. One mono 16-bit frame is one short, so the
			// marker below lands where this frame's samples end.
			int pos = audioTrack.getPlaybackHeadPosition();
			LogUtil.i(TAG,"audioTrack state=="+audioTrack.getPlayState()+"pos="+ audioTrack.getPlaybackHeadPosition());
			try {
				// write may accept fewer samples than asked, so the loop continues from offset
				// nWrite. Another thread clearing audcomWriteFlag ends it early, and the marker
				// and log still follow.
				while (audcomWriteFlag && nWrite < tmpData.length) {
					writeLen = tmpData.length - nWrite;
					int ret = audioTrack.write(tmpData, nWrite,	writeLen);
					if (ret == AudioTrack.ERROR_INVALID_OPERATION
							|| ret == AudioTrack.ERROR_BAD_VALUE) {
						Log.w(TAG, "write faile");
						audioTrack.stop();
						audioTrackWritingFalg =false;
						return;
					} else if (ret == 0) {
						audioTrackWritingFalg =false;
						Log.w(TAG, "======write error,ret" + ret+ "writeLen="+writeLen);
						return;
					}
					nWrite += ret;
					audioTrackWritingFalg =true;
				}
				LogUtil.i(TAG, "written:" + nWrite + ", data.length:"
						+ tmpData.length);
				// With the head at 16000 and 4000 samples written, the marker is 20000, so
				// onMarkerReached fires half a second later at 8000 Hz.
				audioTrack.setNotificationMarkerPosition(tmpData.length + pos);
				printfData(data, len, true);
				checkReadThreadRunning();
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Sets listener for OnWriteCompletion.
	 * 
	 * @param listener
	 */
	public void setOnWriteCompletionListener(
			OnWriteCompletionListener listener) {
		mWriteCompletionListener = listener;
	}

	/**
	 * Sets listener for OnReadCompletion.
	 * 
	 * @param listener
	 */
	public void setOnReadCompletionListener(OnReadCompletionListener listener) {
		mReadCompletionListener = listener;
	}

	/**
	 * Starts the audio recording thread.
	 */
	public void startRead() {
		// Does nothing without a recorder, so restart() must have built one first.
		if (audioRecord == null) {
			return;
		}

		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG,
					"Audio reader failed to initialize, state:"
							+ audioRecord.getState());
		} else {
			LogUtil.i(TAG, "the record state is " + audioRecord.getState());
			audcomReadFlag = true;
			// A second reader thread that starts anyway returns at once through the threadTime
			// check in audcomReaderRun.
			if (!isAudcomReaderRun) {
				audcomReaderThread = new Thread(new Runnable() {
					public void run() {
						audcomReaderRun();
					}
				}, "AudCom Reader");
				audcomReaderThread.start();
				LogUtil.d("audcomReaderThread...threadid",
						".threadid....." + "start."
								+ audcomReaderThread.getId());
			}
			SwiperCtrl.setReadThreadExit(false);
		}	
	}
	
	/**
	 * Starts the reader after a write when none runs. Unlike startRead, it marks the reader
	 * running before the thread starts and leaves audcomReadFlag alone, so the loop only runs if
	 * that flag is already set.
	 */
	private void checkReadThreadRunning(){
		if (!isAudcomReaderRun) {
			isAudcomReaderRun = true;
			audcomReaderThread = new Thread(new Runnable() {
				public void run() {
					audcomReaderRun();
				}
			}, "AudCom Reader");
			audcomReaderThread.start();
			LogUtil.d("audcomReaderThread...threadid",
					".threadid....." + "start."
							+ audcomReaderThread.getId());
		}
	}

	/**
	 * Body of the reader thread. It records and decodes in fixed chunks, and on exit releases the
	 * recorder and notifies SwiperCtrl.handler2 with what = 1.
	 */
	private void audcomReaderRun() {

		isAudcomReaderRun = true;
		// threadTime counts reader loops in progress. A thread that enters while one is active
		// returns without touching the recorder or notifying the handler.
		if (threadTime >=1) {
			LogUtil.i(TAG, " -----------the audcomReaderRun times "+threadTime);
			return;
		} else {
			threadTime++;
			LogUtil.i(TAG, " -----------the time  state is "+threadTime);
		}
		try {
			audioRecord.startRecording();
			LogUtil.i(TAG, "the record state is " + audioRecord.getState());
			while (audcomReadFlag) {
				LogUtil.i(TAG, "read thread ......");
				condition.close();
				int nRead;
				// Reads half of mRecBufSize samples per pass, for example 4400 samples, just under
				// 100 ms at 44100 Hz. An error code skips the pass.
				nRead = audioRecord.read(mReadbuffer, 0, mRecBufSize / 2);
				condition.open();
				if (nRead == AudioRecord.ERROR_INVALID_OPERATION
						|| nRead == AudioRecord.ERROR_BAD_VALUE) {
					continue;
				}
				if (nRead != mRecBufSize / 2) {
					Log.w(TAG, "++++++++++read less " + nRead);
				}
				// the first reads are dropped without decoding
				if (cancelDecodeReadDataCNT < 5) {
					cancelDecodeReadDataCNT++;
				} else {
					decodeReadData(mReadbuffer, nRead);
				}
			}
		} catch (Exception e) {
			LogUtil.w(TAG,"==read thread exit exception");
		} finally {
			// Runs whether the loop ends or throws, so the recorder is stopped, released and
			// nulled, and the next session needs restart() to build another.
			isAudcomReaderRun = false;
			if (audioRecord != null ) {
				try {
					audioRecord.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					audioRecord.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			audioRecord = null;
			mReadbuffer = null;
		}
		LogUtil.w(TAG, "====read thread exit ----audcomReadFlag=" + audcomReadFlag
				+ "threadTime=" + threadTime);
		// Lets a later reader thread pass the threadTime check.
		threadTime--;
		Message msg = Message.obtain();
		msg.what = 1;
		SwiperCtrl.handler2.sendMessage(msg);
		LogUtil.d("audcomReaderThread...threadid", ".threadid....." + "end."
				+ audcomReaderThread.getId());
	}

	private void decodeReadData(short[] data, int nDataLen) {
		// Decoded output is logged and given to the read listener. A null result is ignored.
		byte[] decData = audcom_decode(data, nDataLen);
		if (decData != null) {
			printfData(decData, decData.length, false);
			if (mReadCompletionListener != null) {
				mReadCompletionListener.onReadCompletion(decData);
			} else {
				Log.w(TAG, "mReadCompletionListener == null");
			}
		}
	}

	private void convert4Write(byte[] data, int len) {
		mWriteData = audcom_encode(data, len);
	}

	/**
	 * Stops the audio recording thread.
	 */
	public void stopRead() {
		// Only clears flags. The reader loop ends after its current read returns, and calibration
		// loops stop at their next check.
		audcomReadFlag = false;
		caliThreadFlag = false;
	}

	/**
	 * Closes the audio recording and playing.
	 */
	public void close() {
		
		stopRead();
		// Everything after stopRead() runs only when a track exists. The recorder is released and
		// dropped here too, so restart() creates a new one even when no reader thread dropped it.
		if (audioTrack != null) {
			// The write flag is cleared first so a write loop in progress ends before the track is
			// flushed and released.
			audcomWriteFlag = false;
			try {
				audioTrack.flush();
				audioTrack.stop();
				Thread.sleep(150);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			try {
				audioTrack.release();
			} catch (Exception e) {

			} finally {
				audioTrack = null;
			}
		
			try {
				if (audioRecord != null
						&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					audioRecord.stop();
				}
			} catch (Exception e) {
				Log.w(TAG, "Audio close exception");
			}

			try {
				audioRecord.release();
			} catch (Exception e) {
				// The finally block still nulls the recorder and buffer before this returns.
				return;
			} finally {
				audioRecord = null;
				mReadbuffer = null;
			}
		}
		
	}
	
	public void closeAudioTrack(){
		// Cancels queued and current output without releasing the track. Writing resumes after
		// restart() or a frame with a new sequence byte or a confirm command.
		audcomWriteFlag = false;
		sendDataList.clear();
		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.stop();
		}
	}

	public void clearSendDataArray() {
		// Lets a frame still in progress finish: while writeData's marker has not fired, the stop
		// is left to onMarkerReached. When nothing is being written the track is used directly, so
		// it must exist.
		audcomWriteFlag = false;
		stopAudioTrackFlag = true;
		if (!audioTrackWritingFalg) {
			audioTrack.stop();
			audioTrack.flush();
			stopAudioTrackFlag = false;
			LogUtil.e(TAG, "====audiotrack stop by clearSendDataArray");
		}
		sendDataList.clear();
		LogUtil.i(TAG, "====clearSendDataArray");
	}

	

	/**
	 * Checks if AudioTrack is playing.
	 * 
	 * @return True if AudioTrack is playing. False otherwise.
	 */
	public boolean isWritting() {
		return (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	/**
	 * Checks if AudioRecord is working.
	 * 
	 * @return True if AudioRecord is working. False otherwise
	 */
	public boolean isReading() {
		return (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
	}

	public byte getReadFrequency() {
		return readFrequency;
	}

	public byte getReadVolume() {
		return readVolume;
	}

	public void setReadVolume(byte volume) {
		readVolume = volume;
	}

	/**
	 * Takes an index from 0 to 3, and restart() resets other values to 0. It takes effect only
	 * when restart() next builds a recorder.
	 */
	public void setReadFrequency(byte frequency) {
		readFrequency = frequency;
	}

	public int getWriteFrequency() {
		return writeFrequency;
	}
	
	public boolean supportSampleRate44k(){
		// Only the 44.1k probe can put index 0 in slot 0, since it is probed first.
		if (readFrequencyTable[0] == READ_FREQUENCY_44100_INDEX) {
			return true;
		}
		return false;
	}
	/**
	 * index runs 0 to 4, and unused slots hold 0x55.
	 */
	public byte readFreqFromTable (int index){
		return readFrequencyTable[index];
	}

	/**
	 * Applies to tracks created later. An existing track keeps its rate until close() releases it.
	 */
	public void setWriteFrequency(int writeFrequency) {
		this.writeFrequency = writeFrequency;
	}
	
	public boolean checkOnlySupport8k(){
		// If 8k is the first supported entry, no higher rate initialised.
		if (readFrequencyTable[0] == READ_FREQUENCY_8000_INDEX){
			return true;
		}
		return false;
	}

	/**
	 * audcom_init and audcom_setsamplerate take the frame length in shorts and the rate in Hz, as
	 * passed by the constructor and restart().
	 */
	private native void audcom_init(int mRecBufSize, int mRecFreq);

	private native byte[] audcom_decode(short[] buf, int len);

	private native short[] audcom_encode(byte[] buf, int len);

	private native void audcom_setsamplerate(int mRecBufSize, int mRecFreq);

	private native void audcom_close();

	// for audio calibrate /////////////////
	public native void comcali_init(int mRecBufSize, int mRecFreq);

	/**
	 * Supplies the PCM signal played by startRequestCaliTimer.
	 */
	private native short[] audcom_get_calidata();

	/**
	 * The calibration loop reads again on null. Otherwise byte 0 of 0x55, or three zero bytes,
	 * marks a rate unusable, and any other result gives its volumes.
	 */
	private native byte[] comcali_decode(short[] buf, int len);

	private native void comcali_close();
	
	public native boolean audcom_getrecvstatus();
	
	public native void audcom_setrecvstatus();
	
	public native boolean audcom_confirmstatus();
	
	public native void audcom_clearconfirmstatus();

	public native int audcom_getinputvolume();

	private native byte[] audcom_encrpytedpwd(byte[] dataIn);

	static {
		// Runs at class load, so the library is in place before any native method is called.
		System.loadLibrary("audiobit");
		caliThreadtimes = 0;
	}
	
	public void setSwiperStartEndListener(SwiperStartEndListener listener){
		this.swiperStartEndListener = listener;
	}
	
	public interface SwiperStartEndListener {
		void onswiperStartEnd(boolean startsuc);
	}

	public interface OnWriteCompletionListener {
		void onWriteCompletion(int result);
	}

	public interface OnReadCompletionListener {
		/**
		 * Called with the data decoded from AudioRecord.
		 * 
		 * @param data
		 */
		void onReadCompletion(byte[] data);
	}

	public AudioTrack getAudioTrack() {
		return audioTrack;
	}

	public void setAudioTrack(AudioTrack audioTrack) {
		this.audioTrack = audioTrack;
	}

	public void setChangeFrenquenceFlag(boolean changeFrenquenceFlag) {
		this.changeFrenquenceFlag = changeFrenquenceFlag;
	}

	/**
	 * Shuts down only the native codec; close() handles the audio devices.
	 */
	public void release() {
		LogUtil.w(TAG, "======audcom_close========");
		audcom_close();
	}

	// audio calibrate

	private void audioCaliRecordInit(byte sampleRateIndex, boolean reuseRecorder) {
		// Maps the entry to Hz and opens and starts a recorder with the same frame formula as
		// restart(). The calibration decoder is then initialised with that frame size and rate.
		int readFreq;
		if (sampleRateIndex == READ_FREQUENCY_44100_INDEX) {
			readFreq = 44100;
		} else if (sampleRateIndex == READ_FREQUENCY_32000_INDEX) {
			readFreq = 32000;
		} else {
			readFreq = 16000;
		}

		// reuseRecorder true keeps the open recorder and buffer and only re-initialises the
		// calibration decoder. Any index other than 44.1k or 32k records at 16000.
		if (!reuseRecorder) {
			mCaliReadBuffSize = AudioRecord.getMinBufferSize(readFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			LogUtil.i(TAG, "calibrate record mini buf = " + mCaliReadBuffSize);
			if (mCaliReadBuffSize == AudioRecord.ERROR
					|| mRecBufSize == AudioRecord.ERROR_BAD_VALUE) {
				LogUtil.e(TAG, "== AudioRecord restart error!!!");
				return;
			}
			mCaliReadBuffSize = readFreq/1000 * 100 * 2;
			LogUtil.i(TAG, "Audio new Calibrate record.");
			try {
				caliRecord = new AudioRecord(AudioSource.MIC,readFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mCaliReadBuffSize * 20);
				if (caliRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LogUtil.e(TAG, "=====Audio new Calibrate record sleep and restart.");
					caliRecord.release();
					caliRecord = new AudioRecord(AudioSource.MIC, readFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, mCaliReadBuffSize * 20);
				}
			} catch (IllegalArgumentException iae) {
				LogUtil.e(TAG, "========Audio new Calibrate record error.");
				iae.printStackTrace();
			}

			mCaliReadBuff = new short[mCaliReadBuffSize];

			caliRecord.startRecording();
		}
		comcali_init(mCaliReadBuffSize, readFreq);
	}

	/**
	 * Resets the results and starts a thread that tries each supported rate until a result arrives
	 * or the 7 s watchdog fires. It then picks readFrequency and readVolume. Without a headset the
	 * first pass listens without playing the signal.
	 */
	public void audioCalibrate(final boolean isHeadsetPlugged) {
		caliSupport441k = false;
		caliSupport32k = false;
		caliSupport16k = false;

		for (int i = 0; i < 4; i++) {
			caliSupportVolume441k[i] = 0x00;
			caliSupportVolume32k[i] = 0x00;
			caliSupportVolume16k[i] = 0x00;
		}

		caliThreadFlag = true;
		caliThread = new Thread() {
			@Override
			public void run() {
				boolean isRecordIni = false;
				boolean firstCali;
				if (isHeadsetPlugged) {
					firstCali = false;
				} else {
					firstCali = true;
				}
				
				int i=0;
				long oldTime;
				long newTime;
				oldTime=System.currentTimeMillis();
				// A second calibration thread returns here while one runs. It neither starts the
				// watchdog nor notifies the handler.
				if(caliThreadtimes> 0){
					Log.w(TAG, "--caliThread is run,the time is "+ caliThreadtimes);
					return;
				}
				caliThreadtimes++;
				// After 7000 ms the watchdog clears caliThreadFlag and the read loop ends. Rates
				// still left are opened and closed without reading.
				startCalibrateTimer();
					Log.w(TAG, "===== start calibrate thread== "+caliThreadtimes);
					if (caliThreadFlag) {
						// With table {0, 2, 1, 3, 0x55} it tries 44.1k at i = 0 and 16k at i = 1,
						// skips 32k at i = 2 and stops at the 8k entry at i = 3.
						while (readFrequencyTable[i] != READ_FREQUENCY_8000_INDEX&&readFrequencyTable[i] != 0X55) {
							
							if (readFrequencyTable[i] == READ_FREQUENCY_32000_INDEX) {
								i++;
								continue;
							}
								// Schedules the signal to play 100 ms later on every pass except a
								// first pass without a headset.
								if (!firstCali) {
									startRequestCaliTimer();
								}
								// A true isRecordIni reuses the open recorder and only
								// re-initialises the decoder. It is cleared at once so the next
								// rate opens its own recorder.
								audioCaliRecordInit(readFrequencyTable[i],
										isRecordIni);
								isRecordIni = false;
								// Reads until the decoder returns a result, then breaks. Read
								// errors and null results just read again.
								while (caliThreadFlag) {
									int nRead;
									nRead = caliRecord.read(mCaliReadBuff, 0,
											mCaliReadBuffSize / 2);
									if (nRead == AudioRecord.ERROR_INVALID_OPERATION
											|| nRead == AudioRecord.ERROR_BAD_VALUE) {
										LogUtil.e(TAG, "===read error " + nRead);
										continue;
									}
									if (nRead != mCaliReadBuffSize / 2) {
										LogUtil.w(TAG, "===read less " + nRead);
									}
									byte[] decData = comcali_decode(mCaliReadBuff,
											nRead);
									if (decData == null) {
										continue;
									}
										if (decData[0] == 0x55) { // no device
											// Marks the pass as empty so a first pass can be
											// repeated with the signal playing.
											isRecordIni = true;
										} else {
											if (readFrequencyTable[i] == READ_FREQUENCY_44100_INDEX) {
												if (decData[0] == 0x00
														&& decData[1] == 0x00
														&& decData[2] == 0x00) {
													LogUtil.e(TAG,
															"===Can't support 44.1k  ");
												} else {
													// A rate whose first three bytes are not all zero is
													// accepted and those bytes kept as volumes. Setting
													// i to 3 makes the i++ below reach slot 4, which
													// always holds 0x55.
													caliSupport441k = true;
													System.arraycopy(decData, 0,
															caliSupportVolume441k,
															0, 3);
													LogUtil.w(TAG,
															"===support 44.1k,volume="
																	+ caliSupportVolume441k[0]
																	+ ","
																	+ caliSupportVolume441k[1]
																	+ ","
																	+ caliSupportVolume441k[2]);
													// ends the outer loop
													i = 3;
												}
											} else if (readFrequencyTable[i] == READ_FREQUENCY_32000_INDEX) {
												if (decData[0] == 0x00
														&& decData[1] == 0x00
														&& decData[2] == 0x00) {
													LogUtil.e(TAG,
															"===Can't support 32k  ");
												} else {
													caliSupport32k = true;
													System.arraycopy(decData, 0,
															caliSupportVolume32k,
															0, 3);
													LogUtil.w(TAG,
															"===support 32k,volume="
																	+ caliSupportVolume32k[0]
																	+ ","
																	+ caliSupportVolume32k[1]
																	+ ","
																	+ caliSupportVolume32k[2]);
													i = 3;
												}
											} else { // 16K
												if (decData[0] == 0x00
														&& decData[1] == 0x00
														&& decData[2] == 0x00) {
													LogUtil.e(TAG,
															"===Can't support 16k  ");
												} else {
													caliSupport16k = true;
													System.arraycopy(decData, 0,
															caliSupportVolume16k,
															0, 3);
													LogUtil.w(TAG,
															"===support 16k,volume="
																	+ caliSupportVolume16k[0]
																	+ ","
																	+ caliSupportVolume16k[1]
																	+ ","
																	+ caliSupportVolume16k[2]);
													i = 3;
												}
											}
										}
										break;
								}
								i++;
								// Only a first pass with a 0x55 result runs the same rate again on
								// the open recorder. Every other pass closes the recorder and the
								// calibration decoder.
								if (firstCali && isRecordIni) {
									// don't stop the recorder on the first
									// calibration and re-run the current sample rate
									i--;
									firstCali = false;
								} else {
									Log.w(TAG, "===== caliRecord stop---");
									firstCali =false;
									isRecordIni = false;
									caliRecord.stop();
									caliRecord.release();
									caliRecord = null;
									mCaliReadBuff = null;
									comcali_close();
								}
							}
					}
				
				// Lets the next audioCalibrate call run.
				if (caliThreadtimes>0){
					caliThreadtimes--;
				}	
				stopCalibrateTimer();
				newTime=System.currentTimeMillis();
				Log.w(TAG, "===calithread exit caliThreadtimes= "+caliThreadtimes+"Times="+(newTime-oldTime));
				// Preference is 44.1k, then 32k, then 16k, with 8k and volume 0x23 when none
				// calibrated. restart() uses readFrequency for its next recorder.
				if (caliSupport441k) {
					readFrequency = READ_FREQUENCY_44100_INDEX;
					readVolume = caliSupportVolume441k[0];
				} else if (caliSupport32k) {
					readFrequency = READ_FREQUENCY_32000_INDEX;
					readVolume = caliSupportVolume32k[0];
				} else if (caliSupport16k) {
					readFrequency = READ_FREQUENCY_16000_INDEX;
					readVolume = caliSupportVolume16k[0];
				} else {
					readFrequency = READ_FREQUENCY_8000_INDEX;
					readVolume = 0x23;
				}
				Message msg = Message.obtain();
				// what = 2 marks the end of calibration, where the reader thread sends what = 1.
				msg.what = 2;
				SwiperCtrl.handler2.sendMessage(msg);
				super.run();
			}
		};
		caliThread.start();
	}

	/**
	 * Plays the native calibration signal once, on a Timer thread at urgent audio priority, then
	 * cancels its own timer.
	 */
	private void startRequestCaliTimer() {
		caliStartSendTimer = new Timer();
		caliStartSendTimerTask = new TimerTask() {
			
			public void run() {
				synchronized (this) {
					int nWrite = 0;
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					int mCaliPlayBuffSize = AudioTrack.getMinBufferSize(
							writeFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					LogUtil.i(TAG, "mCaliPlayBuffSize mini buff"
							+ mCaliPlayBuffSize);
					if (mCaliPlayBuffSize == AudioRecord.ERROR_BAD_VALUE
							|| mCaliPlayBuffSize == AudioRecord.ERROR) {
						return;
					}
					// The signal is padded with zeros to at least mCaliPlayBuffSize samples.
					mCaliPlayBuffSize = mCaliPlayBuffSize * 2;

					try {
						caliTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
								writeFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT,
								mCaliPlayBuffSize, AudioTrack.MODE_STREAM);
					} catch (IllegalArgumentException iae) {
						iae.printStackTrace();
						return;
					}
					LogUtil.e(TAG, "---write  calibreate mode ");
					mCaliWriteData = audcom_get_calidata();
					int writeLen;
					if (mCaliPlayBuffSize < mCaliWriteData.length) {
						writeLen = mCaliWriteData.length;
					} else {
						writeLen = mCaliPlayBuffSize;
					}
					short tmpData[] = new short[writeLen];
					for (int i = 0; i < tmpData.length; i++) {
						tmpData[i] = 0;
					}
					System.arraycopy(mCaliWriteData, 0, tmpData, 0,
							mCaliWriteData.length);
					try {
						caliTrack.play();
						while (nWrite < tmpData.length) {
							writeLen = tmpData.length - nWrite;
							int ret = caliTrack.write(tmpData, nWrite,
									writeLen);
							if (ret == AudioTrack.ERROR_INVALID_OPERATION
									|| ret == AudioTrack.ERROR_BAD_VALUE) {
								Log.w(TAG, "write faile");
								caliTrack.stop();
								return;
							} else if (ret == 0) {
								Thread.sleep(30);
								Log.w(TAG, "======write error,ret"
										+ ret + "writeLen=" + writeLen);
							}
							nWrite += ret;
							LogUtil.i(TAG, "written:" + nWrite
									+ ", data.length:" + tmpData.length);
						}
					} catch (Exception e) {
						if (e.getMessage() != null) {
							Log.e(TAG, e.getMessage());
						}
					} finally {
						try {
							// Waits 800 ms after writing before stop and release. This also runs
							// after write errors and the early return inside the try.
							Thread.sleep(800);
							caliTrack.stop();
							caliTrack.release();
						} catch (Exception e) {
						}
						caliTrack = null;

						// Cancelling its own Timer from inside the task is allowed, and the timer
						// thread ends once this run returns.
						stopRequestCaliTimer();
					}
					LogUtil.i(TAG, "-----calitrack stop");
						return;
					}
				}
		};
		LogUtil.e(TAG, "=====the caliStartSendTimer  start===");
		caliStartSendTimer.schedule(caliStartSendTimerTask, 100);
	}

	protected void stopRequestCaliTimer() {
		// Fields are nulled after cancelling, so a second call does nothing.
		if (caliStartSendTimerTask != null) {
			caliStartSendTimerTask.cancel();
			caliStartSendTimerTask = null;
		}
		if (caliStartSendTimer != null) {
			caliStartSendTimer.cancel();
			caliStartSendTimer.purge();
			caliStartSendTimer = null;
		}
	}

	protected void startCalibrateTimer() {
		// Watchdog that clears caliThreadFlag 7000 ms after the calibration thread starts it.
		calibrateTimer = new Timer();
		calibrateTimerTask = new TimerTask() {
			@Override
			public void run() {
				caliThreadFlag = false;
				LogUtil.e(TAG, "== startCalibrateTimer  stop");
			}
		};
		calibrateTimer.schedule(calibrateTimerTask, 7000);
	}

	protected void stopCalibrateTimer() {
		// Cancels a watchdog that has not fired, so it cannot clear caliThreadFlag during a later
		// calibration.
		if (calibrateTimerTask != null) {
			calibrateTimerTask.cancel();
			calibrateTimerTask = null;
		}
		if (calibrateTimer != null) {
			calibrateTimer.cancel();
			calibrateTimer.purge();
			calibrateTimer = null;
		}
	}

}
