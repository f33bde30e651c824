/*
 * The constructor makes the platform client at once around the media button intent, and every
 * other call passes straight to it. editMetadata wraps the platform editor so the put calls chain
 * and end in apply().
 */
package com.syvitix.androidnmw5.media;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen's player controls: a RemoteControlClient (API 14 and later) sending its media
 * buttons to the PendingIntent, with its playback state, the buttons it handles and the track's
 * details.
 */
public class RemoteControlClientCompat {
	/**
	 * Made once and never replaced, so the object handed out by getActualRemoteControlClientObject
	 * is the one all later updates reach.
	 */
	private final RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent){
		client=new RemoteControlClient(mediaButtonIntent);
	}

	/** For AudioManager.registerRemoteControlClient. */
	public Object getActualRemoteControlClientObject(){
		return client;
	}

	/** One of RemoteControlClient.PLAYSTATE_*. */
	public void setPlaybackState(int state){
		client.setPlaybackState(state);
	}

	/** RemoteControlClient.FLAG_KEY_MEDIA_* together. */
	public void setTransportControlFlags(int flags){
		client.setTransportControlFlags(flags);
	}

	/** clear drops the details given before; apply() on the editor hands the new ones over. */
	public MetadataEditorCompat editMetadata(boolean clear){
		return new MetadataEditorCompat(client.editMetadata(clear));
	}

	public static class MetadataEditorCompat {
		private final RemoteControlClient.MetadataEditor editor;

		MetadataEditorCompat(RemoteControlClient.MetadataEditor editor){
			this.editor=editor;
		}

		/** key: a MediaMetadataRetriever.METADATA_KEY_* of a text. */
		public MetadataEditorCompat putString(int key, String value){
			editor.putString(key, value);
			// Returns itself so that puts can chain before apply().
			return this;
		}

		/** key: MetadataEditor.BITMAP_KEY_ARTWORK; a null bitmap removes the picture. */
		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap){
			editor.putBitmap(key, bitmap);
			return this;
		}

		public void apply(){
			editor.apply();
		}
	}
}
