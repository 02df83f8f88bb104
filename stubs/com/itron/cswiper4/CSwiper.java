/*
 * Stand-in, not the real AISHUA reader SDK: the reader in the headset jack, read from system
 * properties at call time. reader.model (AISHUA when this reader is plugged), reader.ksn, and
 * reader.card / reader.exp (default 3012) for the card swiped. The track goes out encrypted under
 * standin.ReaderKeys.trackKey(ksn).
 */
package com.itron.cswiper4;

import java.util.Random;

import android.content.Context;

import standin.CardSlot;
import standin.ReaderKeys;

public class CSwiper {
	private static CSwiper instance;
	private static final Random RNG = new Random();

	private CSwiperStateChangedListener listener;
	private final CardSlot slot = new CardSlot();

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
		slot.cancel();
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
		return isDevicePresent() ? CardSlot.prop("reader.ksn") : null;
	}

	/**
	 * Waits up to timeout seconds for a card (reader.card), then reports it through the listener:
	 * waiting for the device, waiting for the swipe, swipe detected, decoding, decoded. No card in
	 * time: onTimeout; stopped: onInterrupted.
	 */
	public void startCSwiper(byte ctrlMode, byte[] random, byte[] appendData, int timeout) {
		if (!isDevicePresent()) {
			listener.onNoDeviceDetected();
			return;
		}
		listener.onWaitingForDevice();
		listener.onWaitingForCardSwipe();
		String card = slot.await(timeout);
		if (slot.wasCancelled()) {
			listener.onInterrupted();
			return;
		}
		if (card == null) {
			listener.onTimeout();
			return;
		}
		listener.onCardSwipeDetected();
		listener.onDecodingStart();
		String ksn = CardSlot.prop("reader.ksn");
		String exp = CardSlot.prop("reader.exp");
		if (exp == null)
			exp = "3012";
		String enc = ReaderKeys.hex(ReaderKeys.tdes(ReaderKeys.track(card, exp), ReaderKeys.trackKey(ksn), true));
		String rand = String.format("%08X", RNG.nextInt());
		listener.onDecodeCompleted(null, ksn, enc, 0, (card + "=" + exp).length(), 0, rand, card, exp, null, null);
	}

	public void stopCSwiper() {
		slot.cancel();
	}

	public void resetCSwiper() {
		slot.cancel();
	}
}
