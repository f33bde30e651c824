/*
 * Turns media-key broadcasts into start requests to AudioPlayerService that carry an action extra,
 * and ignores them while receiveEvents is off.
 */
package com.syvitix.androidnmw5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The headset's and the lock screen's media keys, which AudioPlayerService registers while it
 * plays: play/pause, next and previous become the service's actions 3, 5 and 6.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	/** Off while a call is going on. */
	public static boolean receiveEvents=true;

	@Override
	public void onReceive(Context context, Intent intent){
		if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || !receiveEvents)
			return;
		KeyEvent ev=(KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the first key-down counts, so a held key or its release doesn't send a second
		// action.
		if(ev==null || ev.getAction()!=KeyEvent.ACTION_DOWN || ev.getRepeatCount()>0)
			return;
		// With no running service, playing is false.
		boolean playing=AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.isPlaying();
		int action;
		switch(ev.getKeyCode()){
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				action=AudioPlayerService.ACTION_PLAY_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				// Play and pause both map to the toggle action, so each is dropped when the player
				// is already in the state it asks for; otherwise a play key would pause.
				if(playing)
					return;
				action=AudioPlayerService.ACTION_PLAY_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
				if(!playing)
					return;
				action=AudioPlayerService.ACTION_PLAY_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				action=AudioPlayerService.ACTION_NEXT_TRACK;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				action=AudioPlayerService.ACTION_PREV_TRACK;
				break;
			default:
				return;
		}
		context.startService(new Intent(context, AudioPlayerService.class).putExtra("action", action));
		// Aborting an ordered broadcast keeps lower-priority receivers from handling the same key.
		if(isOrderedBroadcast())
			abortBroadcast();
	}
}
