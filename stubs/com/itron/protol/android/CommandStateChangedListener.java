/*
 * Stand-in, not the real MPOS reader SDK: the callbacks of a CommandController.
 */
package com.itron.protol.android;

public interface CommandStateChangedListener {
	void OnCheckCRCErr();

	void OnConnectErr();

	void OnDevicePlug();

	void OnDevicePresent();

	void OnDeviceUnPlug();

	void OnDeviceUnPresent();

	void OnKeyError();

	void OnNoAck();

	void OnPrinting();

	void OnTimeout();

	void OnWaitingOper();

	void OnWaitingPin();

	void OnWaitingcard();

	void onGetCardNo(String card);

	void onGetKsn(String ksn);
}
