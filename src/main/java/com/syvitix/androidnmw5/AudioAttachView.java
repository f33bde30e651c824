/*
 * Root view of a track row; it starts the player service on tap and shows whether its track is
 * playing. NewsItemView sets playlist and playlistPos. The view registers with AudioPlayerService
 * while it is attached to a window. It takes its initial state from the shared service instance,
 * then follows onPlayStateChanged callbacks. Pooled views are detached and reattached, so
 * registration and state are refreshed on each attach.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A track in a post: the root of the pooled "audio" view (R.layout.attach_audio). NewsItemView
 * gives it the post's tracks as playlist and this track's place in them, for the player to start
 * from; the player marks the view of the track it plays.
 */
public class AudioAttachView extends FrameLayout implements AudioPlayerService.AttachViewCallback{
	/**
	 * Null until NewsItemView sets it; while null, taps and state changes are ignored.
	 */
	public AudioFile[] playlist;
	public int playlistPos;

	public AudioAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		// a tap plays the post's tracks from this one, or pauses or resumes it when it is playing
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if(playlist==null)
					return;
				// playlistPos must index into playlist.
				AudioFile f=playlist[playlistPos];
				Intent intent=new Intent(getContext(), AudioPlayerService.class);
				AudioPlayerService s=AudioPlayerService.sharedInstance;
				// The same track as the current one toggles pause; any other starts the whole
				// playlist from this position.
				if(s!=null && f.equals(s.getCurrentFile())){
					intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
				}else{
					intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
					intent.putExtra("list", playlist);
					intent.putExtra("position", playlistPos);
				}
				getContext().startService(intent);
			}
		});
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// Registered only while attached, so the service does not keep updating detached pooled
		// views.
		AudioPlayerService.addAttachViewCallback(this);
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		// A view back from the pool shows the current state at once instead of a stale one.
		setPlaying(s!=null && playlist!=null && playlist[playlistPos].equals(s.getCurrentFile()) && s.isPlaying());
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		AudioPlayerService.removeAttachViewCallback(this);
	}

	/** From the service, on any thread: marks this view while its track plays. */
	@Override
	public void onPlayStateChanged(int oid, int aid, final int state){
		if(playlist==null)
			return;
		AudioFile f=playlist[playlistPos];
		// The comparison is done on the calling thread; only the view change is posted to the UI
		// thread.
		final boolean mine=f.oid==oid && f.aid==aid;
		post(new Runnable(){
			public void run(){
				if(mine)
					setPlaying(state==AudioPlayerService.STATE_PLAYING || state==AudioPlayerService.STATE_INITING);
				else
					setPlaying(false);
			}
		});
	}

	/** Shows the track as playing, or not. */
	public void setPlaying(boolean playing){
		setSelected(playing);
		// 0 is fully transparent and clears the mark.
		setBackgroundColor(playing ? 0x1f2b587a : 0);
	}
}
