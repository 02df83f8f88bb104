package com.galterix.basedevice.supplicant.lib;

import com.galterix.basedevice.supplicant.lib.Model.MODEL;

/**
 * Commands are asynchronous: they are queued to the controller's worker thread and their results
 * arrive through IUIListener.onHandleEvent. A card read yields EVENT_CARDBOX, or EVENT_BUSY or
 * EVENT_NOT_READY when the driver is busy or not loaded, or EVENT_NOT_SUPPORTED when the model
 * refuses. Driver state changes arrive through the device state callbacks.
 */
public interface ICommand {

	/**
	 * Only switch model when poor or none device to configure.
	 * 
	 * @param mod
	 * @return true if the model was switched
	 */
	public boolean reDetectModel(MODEL mod);

	/**
	 * 
	 * @return current possible model
	 */
	public MODEL getModel();

	/**
	 * 
	 * @param mod
	 *            new model
	 */
	public void setModel(MODEL mod);

	/**
	 * @return Device State
	 */
	public int getDeviceState();

	/**
	 * 
	 * @param recommandMsg
	 * @param clazz {@link CardBox} or a subclass
	 */
	public void getEncCardTrack(final String recommandMsg, final Class<? extends CardBox> clazz);

	/**
	 * 
	 * @param clazz  {@link CardBox} or a subclass
	 */
	public void getClearCardNo(final Class<? extends CardBox> clazz);

	/**
	 * @param cash
	 * @param recommendMsg
	 * @param clazz {@link CardBox} or a subclass
	 */
	public void getEncCardAndPswd(final String cash, final String recommendMsg, final Class<? extends CardBox> clazz);

	/**
	 * @param msg
	 * @param count
	 */
	public void startPrint(final String[] msg,final int count);

	
	/**
	 * 
	 * @return true ksn is present
	 * @see #getKsn()
	 */
	public boolean hasKsn();

	/**
	 * 
	 * @return current KSN
	 */
	public String[] getKsn();

	/**
	 * @return -1 if no model is set
	 */
	public int getKsnLength();

	/**
	 * 
	 * @return -2 if no model is set
	 */
	public int getBattery();

	/**
	 * reset device when errors.
	 * 
	 */
	public void reset();

	/**
	 * 
	 * @return work state, see {@link BaseDeviceController#WORK_STATE_IDLE}
	 */
	public int getWorkState();

	/**
	 * @return if command is idle now
	 */
	public boolean isIdleWorkState();

	/**
	 * 
	 * @return whether the reader is plugged into the headset jack
	 */
	public boolean isPlugged();

	/**
	 * <b>Must Be Call at main thread(Main Looper)</b>
	 * 
	 * @param listener
	 *            held until unRegisterListener is called
	 */
	public void registerListener(IUIListener listener);

	/**
	 * <b>Must Be Call at main thread Looper</b>
	 * 
	 * @param delay
	 *            when <=0 release resources immediately
	 */
	public void unRegisterListener(long delay);
}
