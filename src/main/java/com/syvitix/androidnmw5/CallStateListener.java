/*
 * Pauses audio while a call rings or is active and resumes it once the phone is idle again. During
 * the call it also detaches the remote control and stops media-button handling.
 */
package com.syvitix.androidnmw5;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener {
	boolean wasPlaying = false;
	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		Log.d("vk", "CALL STATE = "+state);
		if (AudioPlayerService.sharedInstance!=null) {
			if (state==TelephonyManager.CALL_STATE_IDLE) {
				MediaButtonReceiver.receiveEvents = true;
				AudioPlayerService.sharedInstance.registerRemoteControl();
				// Resumes only what this listener paused itself, since wasPlaying is set only in
				// the non-idle branch.
				if (wasPlaying) {
					AudioPlayerService.sharedInstance.togglePlayPause();
					wasPlaying = false;
				}
			} else {
				AudioPlayerService.sharedInstance.unregisterRemoteControl();
				MediaButtonReceiver.receiveEvents = false;
				if (AudioPlayerService.sharedInstance.isPlaying()) {
					AudioPlayerService.sharedInstance.togglePlayPause();
					wasPlaying = true;
				}
			}
		}
	}
}
