/*
 * Stand-in, not the real AISHUA reader SDK: the callbacks of a CSwiper.
 */
package com.itron.cswiper4;

public interface CSwiperStateChangedListener {
	void onCardSwipeDetected();

	void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
			int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName,
			String mac);

	void onDecodeError(DecodeResult err);

	void onDecodingStart();

	void onDevicePlugged();

	void onDeviceUnplugged();

	void onError(int errCode, String errString);

	void onInterrupted();

	void onNoDeviceDetected();

	void onTimeout();

	void onWaitingForCardSwipe();

	void onWaitingForDevice();
}
