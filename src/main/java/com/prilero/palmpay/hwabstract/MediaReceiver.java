/*
 * Tracks headset-jack broadcasts to decide whether isPoseeyPlugIn holds, which needs both the
 * state and microphone extras equal to 1. On any plug event lacking either, it clears
 * SwiperCtrl.poseeyPlugged and calls the unplugged listener. startDetectDevice is invoked
 * separately: it resets SwiperCtrl, raises music volume to maximum, passes the AudioManager to
 * SwiperCtrl, sets normal ringer mode and then calls the plugged listener.
 */
package com.prilero.palmpay.hwabstract;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class MediaReceiver extends BroadcastReceiver {
	private static final String TAG = "palmpay";
	public static final int MSG_POSEEY_READY=1;
	/**
	 * Static, so one listener serves every receiver instance and each setter call replaces the
	 * previous one.
	 */
	private static OnHeadsetUnpluggedListener headsetUnpluggedListener;
	private static OnHeadsetPluggedListener headsetPluggedListener;
	public boolean isHeadsetPlugged = false;
	public boolean isMicPlugged = false;

	public boolean isPoseeyPlugIn(){
		return (isHeadsetPlugged && isMicPlugged);
	}

	public interface OnHeadsetUnpluggedListener {
		void OnGetHeadsetUnplugged();
	}
	public interface OnHeadsetPluggedListener{
		void OnGetHeadsetPlugged();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// Absent extras default to 0, so a plug intent without them counts as unplugged.
			if (intent.getIntExtra("state", 0) == 1) {
				isHeadsetPlugged = true;
			}
			else {
				isHeadsetPlugged = false;
			}
			if (intent.getIntExtra("microphone", 0) == 1) {
				isMicPlugged = true;
			} else {
				isMicPlugged = false;
			}
			LogUtil.i(TAG, "state:" + intent.getIntExtra("state",0) +
					", name:" + intent.getStringExtra("name") +
					", microphone:" + intent.getIntExtra("microphone", 0));

			// The reader counts as connected only when both the headset and the microphone line are present
			if (!isMicPlugged || !isHeadsetPlugged) {
				LogUtil.i(TAG, "===========isPoseeyPlugged,close=========");
				SwiperCtrl.poseeyPlugged = false;
				// The null check lets broadcasts arrive before any listener is registered.
				if (headsetUnpluggedListener != null) {
					headsetUnpluggedListener.OnGetHeadsetUnplugged();
				}
			}
		}
	}

	public static void setHeadsetUnpluggedListener(
			OnHeadsetUnpluggedListener headsetListener) {
		MediaReceiver.headsetUnpluggedListener = headsetListener;
	}

	public static void setHeadsetPluggedListener(OnHeadsetPluggedListener listener){
		MediaReceiver.headsetPluggedListener = listener;
	}

	public void startDetectDevice(Context context){
		SwiperCtrl.reset();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change from playing a sound or vibrating.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		SwiperCtrl.setAm(context, am);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Unlike the receive path, this notification does not check the plug flags first.
		if(headsetPluggedListener!=null){
			headsetPluggedListener.OnGetHeadsetPlugged();
		}
	}
}
