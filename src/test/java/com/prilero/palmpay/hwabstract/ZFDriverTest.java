/*
 * Tests the AtCmd, AudioIO and SwiperCtrl reader driver with the audio path simulated. Codec
 * shadows AudioIO's codec: each decode call hands out the next queued reader answer, or null when
 * there is none, and encoding yields zero samples. Track accepts every write, and the microphone
 * source returns full buffers slowly. Each test queues answer frames built by answer() and then
 * waits on told, which both the command listener and the SwiperCtrl listener fill. start resets
 * the command object and its listener, reading() makes sure the reader thread runs, and stop ends
 * that thread so it doesn't outlive the test.
 */
package com.prilero.palmpay.hwabstract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.norlemex.android.wc.TestSupport;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Job 23: the ZF audio reader driver. Its audio codec is a native library that is not here, so the
 * reader's answers are handed to the driver as the decoder's output; the microphone reads silence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.prilero.palmpay.hwabstract",
		shadows = { ZFDriverTest.Codec.class, ZFDriverTest.Track.class })
public class ZFDriverTest {
	@Implements(AudioIO.class)
	public static class Codec {
		/**
		 * The queue is static and concurrent because the driver's reader thread polls it while the
		 * test thread adds to it.
		 */
		static final Queue<byte[]> answers = new ConcurrentLinkedQueue<byte[]>();

		@Implementation
		protected byte[] audcom_decode(short[] buf, int len) {
			// One decoded frame is returned per buffer, in queue order. Null means that buffer
			// decoded to nothing.
			return answers.poll();
		}

		@Implementation
		protected short[] audcom_encode(byte[] buf, int len) {
			return new short[len];
		}

		@Implementation
		protected short[] audcom_get_calidata() {
			return new short[0];
		}
	}

	/** A track that plays what it is given, as a phone's does. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Reporting the whole size as written keeps the driver's writes from ever counting as
			// short.
			return size;
		}
	}

	/** What the driver told: the command types it answered, or the listener's method names with their arguments. */
	private final List<Object[]> told = new CopyOnWriteArrayList<Object[]>();
	private final Application app = RuntimeEnvironment.getApplication();
	private AtCmd cmd;

	@Before
	public void start() {
		// Each read sleeps 10 ms and reports a full buffer, so the reader thread keeps running
		// without spinning. An interrupt is swallowed.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				return sizeInShorts;
			}
		});
		cmd = AtCmd.getAtCmd();
		// release is called before the listener is set, so each test starts from a released
		// command object. The listener records only the command type.
		cmd.release();
		cmd.setOnRspListener((ok, type, data, serial, raw) -> told.add(new Object[] { type }));
	}

	/** The reader thread stops, or it would go on reading after the test. */
	@After
	public void stop() {
		// The thread is asked to stop and then waited on for up to 3 s.
		cmd.release();
		cmd.getmIO().stopRead();
		TestSupport.waitFor("the reader thread's end", () -> !cmd.getmIO().isReading(), 3000);
	}

	/** The reader answers the command sent with serial: return code 0 and the data, then the LRC (spoilt if bad). */
	private static void answer(byte serial, int type, boolean bad, int... data) {
		// The frame is data.length + 6 bytes long. Byte 2 is data.length + 2, and a[4] stays 0 as
		// the return code. For example, serial 5 with no data gives {0x3b, 6, 2, type, 0, LRC}.
		byte[] a = new byte[data.length + 6];
		a[0] = 0x3b;
		a[1] = (byte) (serial + 1);
		a[2] = (byte) (data.length + 2);
		a[3] = (byte) type;
		for (int i = 0; i < data.length; i++)
			a[i + 5] = (byte) data[i];
		// The last byte starts at 0, so it ends up as the XOR of every byte before it. A bad frame
		// then has its lowest bit flipped.
		for (int i = 0; i < a.length - 1; i++)
			a[a.length - 1] ^= a[i];
		a[a.length - 1] ^= bad ? 1 : 0;
		Codec.answers.add(a);
	}

	private void reading() {
		// restart is used only when no thread is reading, so a running thread is not disturbed.
		if (!cmd.getmIO().isReading())
			cmd.getmIO().restart();
		cmd.startIO();
		TestSupport.waitFor("the reader thread", cmd.getmIO()::isReading, 3000);
	}

	private Object[] waitTold(Object what) {
		// A one-element array lets the lambda store its result. The last match in told wins.
		Object[][] found = new Object[1][];
		TestSupport.waitFor("the driver to tell " + what, () -> {
			for (Object[] t : told)
				if (t[0].equals(what))
					found[0] = t;
			return found[0] != null;
		}, 3000);
		return found[0];
	}

	private SwiperCtrl swiper() {
		// The proxy records every callback as its method name plus its argument array.
		return new SwiperCtrl(app, (SwiperCtrl.SwiperCtrlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SwiperCtrl.SwiperCtrlListener.class }, (p, m, args) -> told.add(new Object[] { m.getName(), args })));
	}

	private void headset(int state) {
		// Unlike TestSupport's headset, this broadcast isn't sticky. Idling delivers it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAnswerWithABadChecksumLeavesTheCommandWaiting() {
		reading();
		byte serial = cmd.doGetPsamStatusCmd();
		// The spoilt frame is decoded first. The wait succeeds only if the driver drops it and
		// still takes the good frame that follows.
		answer(serial, AtCmd.AT_PSAM_GETSTATUS, true); // noise on the line
		answer(serial, AtCmd.AT_PSAM_GETSTATUS, false);
		waitTold(AtCmd.AT_PSAM_GETSTATUS);
	}

	@Test
	public void theAnswerToSerialFFIsTaken() {
		reading();
		byte serial = cmd.doGetPsamStatusCmd();
		cmd.release();
		// each command takes the last serial plus 2, skipping 0; a cancel with nothing queued takes one too
		for (; serial != (byte) 0xfd; serial = (byte) (serial + 2 == 0 ? 1 : serial + 2))
			cmd.cancelCmd();
		assertEquals((byte) 0xff, cmd.doGetPsamStatusCmd());
		answer((byte) 0xff, AtCmd.AT_PSAM_GETSTATUS, false);
		waitTold(AtCmd.AT_PSAM_GETSTATUS);
	}

	@Test
	public void calibrationWithNoReaderAnsweringEndsAt8k() {
		AudioIO io = cmd.getmIO();
		io.setReadFrequency(AudioIO.READ_FREQUENCY_44100_INDEX);
		io.audioCalibrate(false);
		try {
			// With nothing answering, the calibration must step down from the 44100 index to the
			// 8000 index within 9 s. The finally block stops the thread even when that fails.
			TestSupport.waitFor("the calibration's end", () -> io.getReadFrequency() == AudioIO.READ_FREQUENCY_8000_INDEX, 9000);
		} finally {
			io.stopRead();
		}
	}

	@Test
	public void readingStartsAgainAfterClose() {
		// Closing with no thread running, and then reading(), checks that the thread can start
		// again.
		cmd.getmIO().restart(); // no reader thread runs
		cmd.getmIO().close();
		reading();
	}

	@Test
	public void encryptedTracksReachTheListener() {
		AtCmd swiperCmd = swiper().getmCmd();
		reading();
		answer(swiperCmd.doEncryptMSRCmd((byte) 0), AtCmd.AT_DES, false, 3, 0x12, 0x34, 0x56);
		// Element 1 holds the callback's arguments, and the third argument must be the hex of the
		// last three data bytes.
		assertEquals("123456", ((Object[]) waitTold("onGetXSSTrackInfoComplete")[1])[2]);
	}

	@Test
	public void replugWithSavedSettingsStartsWithNoBootTimeout() throws Exception {
		// Mode 0 is Context.MODE_PRIVATE. The two bytes saved are a read-frequency index and
		// SwiperCtrl.RECV_AUDIO_LEVEL.
		FileOutputStream saved = app.openFileOutput("poseey.txt", 0);
		saved.write(new byte[] { AudioIO.READ_FREQUENCY_44100_INDEX, SwiperCtrl.RECV_AUDIO_LEVEL });
		saved.close();
		SwiperCtrl swiper = swiper();
		headset(1);
		// startDetectDevice must return 1 once the plugged broadcast has been delivered.
		assertEquals(1, swiper.startDetectDevice());
		waitTold("onPoseeyPlugged");
		TestSupport.waitFor("the reader thread", cmd.getmIO()::isReading, 3000);
		headset(0);
		swiper.release(false);
		// Entries recorded by the command listener hold an Integer type, so they never equal the
		// method name being checked.
		for (Object[] t : told)
			assertFalse("told boot timeout", t[0].equals("OnBootTimeout"));
	}
}
