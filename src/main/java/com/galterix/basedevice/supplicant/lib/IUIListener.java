package com.galterix.basedevice.supplicant.lib;

/**
 * Callback Interface for UI operation. <br>
 * The device state methods correspond to the driver states of
 * {@link BaseDeviceController}.
 */
public interface IUIListener {
	/**
	 * {@link BaseDeviceController#DEVICE_STATE_LOADED}
	 */
	void onDevicePresent();

	/**
	 * {@link BaseDeviceController#DEVICE_STATE_LOADING}
	 */
	void onDeviceLoading();

	/**
	 * {@link BaseDeviceController#DEVICE_STATE_UNLOADED}
	 */
	void onDeviceOffline();

	/**
	 * {@link BaseDeviceController#DEVICE_STATE_FAILURE}
	 */
	void onDeviceFailure();

	/**
	 * onDeviceChanged
	 * @param differenct
	 */
	void onDeviceChanged(boolean differenct);
	
	/**
	 * HandleEvent
	 * 
	 * @param event
	 *            - e.g. {@link BaseDeviceController#EVENT_NOT_SUPPORTED}
	 * @param obj
	 */
	void onHandleEvent(int event, Object obj);
}
