/*
 * Stand-in, not the real AISHUA reader SDK: the reader in the headset jack, read from system
 * properties at call time. reader.model (AISHUA when this reader is plugged), reader.ksn, and
 * reader.card / reader.exp (default 3012) for the card swiped. The track goes out encrypted under
 * standin.ReaderKeys.trackKey(ksn).
 */
package com.itron.cswiper4;

import java.util.Random;

import android.content.Context;

import standin.ReaderKeys;

public class CSwiper {
	private static CSwiper instance;
	private static final Random RNG = new Random();

	private CSwiperStateChangedListener listener;
	/** a startCSwiper is waiting for the swipe */
	private boolean waiting;
	private boolean cancelled;

	private CSwiper() {}

	public static synchronized CSwiper GetInstance(Context ctx, CSwiperStateChangedListener listener) {
		if (instance == null)
			instance = new CSwiper();
		instance.listener = listener;
		return instance;
	}

	public void deleteCSwiper() {
		synchronized (CSwiper.class) {
			if (instance == this)
				instance = null;
		}
		cancel();
	}

	public boolean isDevicePresent() {
		synchronized (CSwiper.class) {
			if (instance != this)
				return false;
		}
		return "AISHUA".equals(System.getProperty("reader.model"));
	}

	/** The reader's KSN, null when no AISHUA reader answers. */
	public String getKSN() {
		return isDevicePresent() ? prop("reader.ksn") : null;
	}

	/**
	 * Waits up to timeout seconds for a card (reader.card), then reports it through the listener:
	 * waiting for the device, waiting for the swipe, swipe detected, decoding, decoded. No card in time: onTimeout; stopped: onInterrupted.
	 */
	public void startCSwiper(byte ctrlMode, byte[] random, byte[] appendData, int timeout) {
		if (!isDevicePresent()) {
			listener.onNoDeviceDetected();
			return;
		}
		listener.onWaitingForDevice();
		listener.onWaitingForCardSwipe();
		String card = null;
		boolean stopped;
		synchronized (this) {
			waiting = true;
			cancelled = false;
			long end = System.currentTimeMillis() + timeout * 1000L;
			try {
				while (!cancelled && (card = prop("reader.card")) == null) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						break;
					wait(Math.min(left, 100));
				}
			} catch (InterruptedException e) {
				cancelled = true;
			}
			stopped = cancelled;
			waiting = false;
		}
		if (stopped) {
			listener.onInterrupted();
			return;
		}
		if (card == null) {
			listener.onTimeout();
			return;
		}
		listener.onCardSwipeDetected();
		listener.onDecodingStart();
		String ksn = prop("reader.ksn");
		String exp = prop("reader.exp");
		if (exp == null)
			exp = "3012";
		String enc = ReaderKeys.hex(ReaderKeys.tdes(ReaderKeys.track(card, exp), ReaderKeys.trackKey(ksn), true));
		String rand = String.format("%08X", RNG.nextInt());
		listener.onDecodeCompleted(null, ksn, enc, 0, (card + "=" + exp).length(), 0, rand, card, exp, null, null);
	}

	public void stopCSwiper() {
		cancel();
	}

	public void resetCSwiper() {
		cancel();
	}

	/** Ends a waiting startCSwiper, which then reports onInterrupted. */
	private synchronized void cancel() {
		if (waiting) {
			cancelled = true;
			notifyAll();
		}
	}

	/** A system property, null when absent or empty. */
	private static String prop(String name) {
		String v = System.getProperty(name);
		return v == null || v.isEmpty() ? null : v;
	}
}
