/*
 * Each constructor attaches the MediaPlayer to its view's surface now if there is one, and again
 * whenever the view makes or loses one; init() routes every player callback to this object.
 * init(url) starts asynchronous preparing, and onPrepared and onVideoSizeChanged together decide
 * the single onPlayerReady. play, pause and seek do nothing until the player is prepared, and
 * nothing at all after stopAndRelease. The position updater and a setup error are posted to a
 * main-thread handler.
 */
package com.syvitix.androidnmw5.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.syvitix.androidnmw5.Log;

/**
 * Plays a video stream through the platform's MediaPlayer onto a TextureView or a SurfaceView's
 * holder, whichever the player screen made, and tells its listener what happens.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener{

	public interface PlayerStateListener{
		/** Prepared and the video's size known; nothing plays until play(). */
		public void onPlayerReady(int videoWidth, int videoHeight);
		/** About once a second while playing, the position in seconds. */
		public void onUpdatePlaybackPosition(int sec);
		public void onPlaybackCompleted();
		/** -1 network, 0 the system's player, 1 the file can't be decoded. */
		public void onError(int errCode);
		public void onUpdateBuffered(int percent);
		/** Playback stalls until more is buffered. */
		public void onEndOfBuffer();
		public void onPlaybackResumed();
	}

	private MediaPlayer player=new MediaPlayer();
	private PlayerStateListener listener;
	private String dataSource;
	/**
	 * prepared: onPrepared has run. ready: onPlayerReady was sent, which happens at most once.
	 * released: the player is gone, and every call and callback here stops.
	 */
	private boolean prepared, ready, released;
	private Handler handler=new Handler(Looper.getMainLooper());

	private Runnable positionUpdater=new Runnable(){
		@Override
		public void run(){
			// The loop ends itself once playback pauses, completes or the player is released;
			// play() starts it again.
			if(released || !player.isPlaying())
				return;
			if(listener!=null)
				listener.onUpdatePlaybackPosition(player.getCurrentPosition()/1000);
			handler.postDelayed(this, 1000);
		}
	};

	public PlayerWrapper(Context context, TextureView view){
		init();
		// The texture may already exist before the listener is set, and then no
		// onSurfaceTextureAvailable comes for it.
		if(view.isAvailable())
			player.setSurface(new Surface(view.getSurfaceTexture()));
		view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h){
				if(!released)
					player.setSurface(new Surface(st));
			}
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h){
			}
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture st){
				if(!released)
					player.setSurface(null);
				// Returning true lets the TextureView release the texture itself.
				return true;
			}
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture st){
			}
		});
	}

	public PlayerWrapper(Context context, SurfaceHolder holder){
		init();
		if(holder.getSurface()!=null && holder.getSurface().isValid())
			player.setDisplay(holder);
		holder.addCallback(new SurfaceHolder.Callback(){
			@Override
			public void surfaceCreated(SurfaceHolder h){
				if(!released)
					player.setDisplay(h);
			}
			@Override
			public void surfaceChanged(SurfaceHolder h, int format, int w, int hh){
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder h){
				if(!released)
					player.setDisplay(null);
			}
		});
	}

	private void init(){
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnVideoSizeChangedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnInfoListener(this);
	}

	public void setListener(PlayerStateListener l){
		listener=l;
	}

	/** Starts preparing the stream; the listener hears onPlayerReady or onError. */
	public void init(String url){
		dataSource=url;
		try{
			player.setDataSource(url);
			player.prepareAsync();
		}catch(Exception x){
			// The failure is posted rather than reported here, so the listener always hears it
			// after init returns, like the other outcomes.
			Log.w("vk", x);
			handler.post(new Runnable(){
				@Override
				public void run(){
					if(listener!=null)
						listener.onError(-1);
				}
			});
		}
	}

	public String getDataSource(){
		return dataSource;
	}

	/** The platform's player decodes in hardware where it can; replay then needs a new one. */
	public boolean isHardwareAccelerated(){
		return true;
	}

	public void play(){
		if(!prepared || released)
			return;
		player.start();
		// Removing the updater first keeps a second play() from running two update loops.
		handler.removeCallbacks(positionUpdater);
		handler.postDelayed(positionUpdater, 1000);
	}

	public void pause(){
		if(!prepared || released)
			return;
		player.pause();
		handler.removeCallbacks(positionUpdater);
	}

	public void seek(int sec){
		if(prepared && !released)
			player.seekTo(sec*1000);
	}

	public void stopAndRelease(){
		if(released)
			return;
		released=true;
		handler.removeCallbacks(positionUpdater);
		try{
			// stop() is called only after preparing, and any exception from it is ignored, so
			// release() always runs.
			if(prepared)
				player.stop();
		}catch(Exception x){}
		player.release();
	}

	@Override
	public void onPrepared(MediaPlayer mp){
		prepared=true;
		// The size may not be known yet; onVideoSizeChanged then brings it
		if(mp.getVideoWidth()>0 && mp.getVideoHeight()>0)
			setReady(mp.getVideoWidth(), mp.getVideoHeight());
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h){
		// Size news that comes before onPrepared is ignored; setReady also drops every call after
		// the first.
		if(prepared && w>0 && h>0)
			setReady(w, h);
	}

	private void setReady(int w, int h){
		if(ready || released)
			return;
		ready=true;
		if(listener!=null)
			listener.onPlayerReady(w, h);
	}

	@Override
	public void onCompletion(MediaPlayer mp){
		handler.removeCallbacks(positionUpdater);
		if(listener!=null)
			listener.onPlaybackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra){
		Log.w("vk", "MediaPlayer error "+what+", "+extra);
		handler.removeCallbacks(positionUpdater);
		int code=0;
		// Only extra is looked at, not what: MEDIA_ERROR_IO or TIMED_OUT gives -1, MALFORMED or
		// UNSUPPORTED gives 1, and any other extra gives 0.
		if(extra==MediaPlayer.MEDIA_ERROR_IO || extra==MediaPlayer.MEDIA_ERROR_TIMED_OUT)
			code=-1;
		else if(extra==MediaPlayer.MEDIA_ERROR_MALFORMED || extra==MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
			code=1;
		if(listener!=null)
			listener.onError(code);
		// handled: no completion follows
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent){
		if(listener!=null)
			listener.onUpdateBuffered(percent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra){
		// Without a listener, the info is left unhandled.
		if(listener==null)
			return false;
		if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START)
			listener.onEndOfBuffer();
		else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END)
			listener.onPlaybackResumed();
		return true;
	}
}
