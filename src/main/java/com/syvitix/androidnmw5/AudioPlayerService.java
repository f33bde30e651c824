/*
 * Runs music playback as a background service that takes "action" codes from start intents and
 * from control broadcasts, and uses them to play a file or list, toggle play/pause, skip, or
 * switch repeat and shuffle. Starting a track goes from playNewFile, through an optional URL
 * lookup on a worker thread, to doStartPlayer, which picks a cached file, the local proxy or the
 * remote URL and prepares a MediaPlayer asynchronously. broadcastPlayStateChanged sends every
 * state change to the remote control client, the static callbacks, a list-update broadcast and the
 * Wi-Fi lock. A 200 ms timer pushes progress to the view and to the progress callbacks. Pausing
 * arms timers that release the player and later stop the service, and resuming cancels them.
 */
package com.syvitix.androidnmw5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.androidnmw5.api.AudioSetBroadcast;
import com.syvitix.androidnmw5.cache.AlbumArtRetriever;
import com.syvitix.androidnmw5.cache.AudioCache;
import com.syvitix.androidnmw5.media.RemoteControlClientCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AudioPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
	/**
	 * Action codes read from the "action" int extra; codes 7 and 8 are only acted on by the
	 * broadcast receiver, not by onStartCommand.
	 */
	public static final int ACTION_NEW_FILE=1;
	public static final int ACTION_NEW_PLAYLIST=2;
	public static final int ACTION_PLAY_PAUSE=3;
	public static final int ACTION_SHOW_PLAYER=4;
	public static final int ACTION_NEXT_TRACK=5;
	public static final int ACTION_PREV_TRACK=6;
	public static final int ACTION_PAUSE_IF_PLAYING=7;
	public static final int ACTION_PLAY_IF_PAUSED=8;
	public static final int ACTION_TOGGLE_REPEAT=9;
	public static final int ACTION_TOGGLE_SHUFFLE=10;

	/**
	 * Registered in onCreate; intents with this action carry the same "action" codes as the
	 * service start intents.
	 */
	public static final String B_ACTION_PLAYER_CONTROL="com.syvitix.androidnmw5.PLAYER_CONTROL";

	/**
	 * Sent on every call to broadcastPlayStateChanged that has a current file.
	 */
	public static final String ACTION_UPDATE_AUDIO_LISTS="com.syvitix.androidnmw5.UPDATE_AUDIO_LISTS";

	public static final String ACTION_UPDATE_PLAYING="com.syvitix.androidnmw5.PLAYER_PLAYING";

	private static final int ID_NOTIFICATION=300;
	/**
	 * 1000*60*30 = 1,800,000 ms; after a pause the service stops itself unless playback resumes
	 * first.
	 */
	private static final long SERVICE_STOP_DELAY=1000*60*30;
	/**
	 * 60,000 ms after a pause the player is stopped and released, so the next play goes through
	 * doStartPlayer and seeks back to needSeekTo.
	 */
	private static final long PLAYER_RELEASE_DELAY=1000*60;
	/**
	 * 1024*1024*50 = 52,428,800 bytes; an uncached stream is routed through the caching proxy only
	 * when free external space is above this.
	 */
	private static final long MIN_SPACE_TO_CACHE=1024*1024*50;
	private static final int PROXY_PORT=48329;

	/**
	 * States passed to AttachViewCallback: INITING when a new file starts loading, PLAYING or
	 * PAUSED from broadcastPlayStateChanged.
	 */
	public static final int STATE_STOPPED=0;
	public static final int STATE_PLAYING=1;
	public static final int STATE_PAUSED=2;
	public static final int STATE_INITING=3;

	/**
	 * ACTION_NEW_PLAYLIST falls back to this list when its "list_al" extra is empty, so the sender
	 * must fill it before starting the service.
	 */
	public static ArrayList<AudioFile> listToPlay;

	private MediaPlayer player=null;
	private AudioPlayerView view;
	private Timer timer=null;
	/**
	 * Last buffering percent, 0 to 100; it is multiplied by 10 for the view's 0 to 1000 scale.
	 */
	private int nBuffered=0;
	private AudioFile currentFile=null;
	/**
	 * Null means single-file mode, in which nextTrack and prevTrack return at once.
	 */
	private AudioFile[] currentPlaylist=null;
	/**
	 * Shuffled copy of currentPlaylist, read at the same playlistPosition when random is on.
	 */
	private AudioFile[] randomPlaylist=null;
	private int playlistPosition=-1;
    /**
     * True from playNewFile until onPrepared or a failure; while it is set, togglePlayPause only
     * flips pauseAfterInit.
     */
    public boolean initing=false;
    /**
     * If this is set when preparation finishes, the player is prepared but never started.
     */
    private static boolean pauseAfterInit=false;
    private NotificationManager nm;
    private Notification notification;
    private RemoteViews notificationViews;
    private RemoteViews widgetViews;
    private WifiManager.WifiLock wifiLock;
    private Timer serviceStopTimer, playerStopTimer;
    private Vector<AudioAttachView> attachViews=new Vector<AudioAttachView>();
    private boolean loop=false;
    private boolean random=false;
    private boolean cacheCurrent=false;
    /**
     * Marks a pause made by the system (broadcast action 7, audio focus loss), so that action 8 or
     * a focus gain resumes only what the system paused.
     */
    private boolean pausedBySystem=false;
    private boolean currentIsCached=false;
    /**
     * Decremented on each reported player error and reset to 5 after a successful prepare; when it
     * reaches 0, onCompletion stops advancing and resets it, which ends a chain of failing tracks.
     */
    private int errorRetries=5;
    /**
     * Non-zero makes nextTrack fetch this user's current status audio instead of stepping through
     * the list.
     */
    private int statusUserID=0;
    /**
     * Set when playback resumes while the lock is still held, so the delayed release thread
     * started by the last pause keeps the lock.
     */
    private boolean cancelReleaseWifiLock=false;
    private TelephonyManager telManager=null;
    private boolean pausedByCall=false;
    private CallStateReceiver callStateReceiver=new CallStateReceiver();
    /**
     * True when /system/lib/libCedarX.so exists; doStartPlayer then sends cached files through the
     * proxy and adds ".mp3" to the proxy URL.
     */
    private boolean buggyPlayer=false;
    private RemoteControlClientCompat remoteControlClient;

    /**
     * Static so that the notifications built in playNewFile reuse the tap intent created in
     * onCreate.
     */
    private static PendingIntent notificationContentIntent;
    private static ArrayList<AttachViewCallback> attachCallbacks=new ArrayList<AttachViewCallback>();
    /**
     * Copy-on-write lets the timer thread iterate while other threads add or remove callbacks.
     */
    private static CopyOnWriteArrayList<ProgressCallback> progressCallbacks=new CopyOnWriteArrayList<ProgressCallback>();

    public static AudioPlayerService sharedInstance;

    /**
     * Attach and progress callbacks are static, so they can be registered before the service
     * exists.
     */
    public static void addAttachViewCallback(AttachViewCallback callback){
        attachCallbacks.add(callback);
    }
    public static void removeAttachViewCallback(AttachViewCallback callback){
        attachCallbacks.remove(callback);
    }
    /**
     * Adding a listener starts the progress timer if the service is alive.
     */
    public static void addProgressCallback(ProgressCallback callback){
        progressCallbacks.add(callback);
        if(sharedInstance!=null) sharedInstance.startUpdatingProgress();
    }
    /**
     * Removing the last listener stops the timer, unless a player view still needs it.
     */
    public static void removeProgressCallback(ProgressCallback callback){
        progressCallbacks.remove(callback);
        if(sharedInstance!=null && progressCallbacks.size()==0) sharedInstance.stopUpdatingProgress();
    }

    /**
     * Creates the timer at most once, and only when a view or a callback is listening;
     * registerPlayerView replaces it unconditionally.
     */
    private void startUpdatingProgress(){
        if(timer==null && (view!=null || progressCallbacks.size()>0)){
            timer=new Timer();
    		timer.schedule(new UpdateProgressTimerTask(), 0, 200);
        }
    }
    private void stopUpdatingProgress(){
        // The timer is kept while a player view is registered, even with no callbacks.
        if(timer!=null && view==null){
            timer.cancel();
            timer=null;
        }
    }

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	/**
	 * Runs every 200 ms on the Timer thread; view updates are posted to the UI thread, but
	 * progress callbacks are called directly on the timer thread.
	 */
	private class UpdateProgressTimerTask extends TimerTask{
		@Override
		public void run(){
			if(player==null || (view==null && progressCallbacks.size()==0)) return;

			int pos=0;
			float playFraction=0;

			// An unprepared player reports no position, so both values stay 0 while loading.
			// Example: 90,500 ms of 180,000 gives pos 90 and a fraction near 0.5028, shown as
			// "1:30" with progress 502.
			if (!initing){
				try{
					pos=player.getCurrentPosition()/1000;
                    // Any exception from the player, such as one released on another thread,
                    // leaves pos and fraction at 0.
                    playFraction=((float)player.getCurrentPosition())/player.getDuration();
				}catch(Exception x){}
			}


			if(view!=null){
                final int seconds=pos;
                final float fraction=playFraction;
                view.post(new Runnable() {
                    public void run() {
                        String ds=String.format("%d:%02d", seconds/60, seconds%60);
                        // The view may be unregistered between posting and running, so it is
                        // checked again here.
                        if(view!=null)
                            view.setProgress((int) (fraction*1000), ds);
                    }
                });
			}

            if(currentFile!=null){
                for(ProgressCallback callback:progressCallbacks){
                    callback.onPlayProgressChanged(currentFile.oid, currentFile.aid, (int)(playFraction*1000));
                }
            }
		}
	}

	/**
	 * Sets sharedInstance, builds the notification and its tap intent, registers the receiver,
	 * starts the proxy, and creates the Wi-Fi lock and the call listener.
	 */
	@Override
	public void onCreate() {
        sharedInstance=this;
        nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Low-importance "player" channel, used by the Notification.Builder in playNewFile.
        nm.createNotificationChannel(new NotificationChannel("player", getString(R.string.now_playing), NotificationManager.IMPORTANCE_LOW));
		notification=new Notification(R.drawable.ic_stat_notify_play, null, 0);
		// The ongoing and no-clear flags keep the notification from being swiped away while it is
		// in the foreground.
		notification.flags |= Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
		// Tapping the notification restarts this service with ACTION_SHOW_PLAYER; from_notify is
		// passed on to showPlayer.
		Intent notIntent=new Intent(this, getClass());
		notIntent.putExtra("action", ACTION_SHOW_PLAYER);
        notIntent.putExtra("from_notify", true);
		PendingIntent pintent=PendingIntent.getService(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationContentIntent=pintent;
		notification.contentIntent=pintent;
		Intent playpause=new Intent(this, AudioPlayerService.class);
		playpause.setAction("PlayPauseN");
		playpause.putExtra("action", ACTION_PLAY_PAUSE);
        playpause.putExtra("from_notify", true);
		PendingIntent.getService(this, 0, playpause, 0);
		// One receiver handles player control broadcasts, headset plug events and album-art-ready
		// notices.
		IntentFilter filter=new IntentFilter();
        filter.addAction(B_ACTION_PLAYER_CONTROL);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE");
        registerReceiver(receiver, filter);
		AudioCache.Proxy proxy=new AudioCache.Proxy(getApplicationContext());
		proxy.start();
		if(wifiLock==null){
			WifiManager wm=(WifiManager) getSystemService(Context.WIFI_SERVICE);
			// Held while playing and released 5 s after a pause (see broadcastPlayStateChanged).
			wifiLock=wm.createWifiLock("vk_audio_streaming_player");
		}
		if(telManager==null){
			telManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Pauses playback during calls through CallStateReceiver; it is unregistered in
			// onDestroy.
			telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}

        // Throwable is caught, so any failure while checking the file leaves buggyPlayer false.
        try{
            buggyPlayer=new File("/system/lib/libCedarX.so").exists();
            if(buggyPlayer) Log.w("vk", "Found CedarX, enabling workaround!");
        }catch(Throwable x){}
	}

	/**
	 * Routes the older start callback into the same dispatch, with flags 0.
	 */
	@Override
	public void onStart(Intent intent, int startId){
		onStartCommand(intent, 0, startId);
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Intents without an action extra get -1, which matches no case.
		int act=intent.getIntExtra("action", -1);
		Log.d("vk", "action="+act);
		switch(act){
		case ACTION_NEW_FILE:
			// A single file clears the playlist, so next and previous do nothing until a new list
			// arrives.
			currentPlaylist=null;
			statusUserID=intent.getIntExtra("act_uid", 0);
			playNewFile((AudioFile)intent.getParcelableExtra("file"));
			break;
		case ACTION_NEW_PLAYLIST:
			// This branch does not read act_uid, so statusUserID keeps its previous value.
			if(intent.hasExtra("list_al")){
				ArrayList<AudioFile> list=intent.getParcelableArrayListExtra("list_al");
				if(list.size()==0){
					playNewPlaylist(listToPlay.toArray(new AudioFile[0]), intent.getIntExtra("position", 0));
				}else{
					playNewPlaylist(list.toArray(new AudioFile[0]), intent.getIntExtra("position", 0));
				}
			}else{
				Parcelable[] pa=intent.getParcelableArrayExtra("list");
				statusUserID=intent.getIntExtra("act_uid", 0);
				// An empty array plays nothing and leaves the current state as it is.
				if(pa.length!=0){
				    AudioFile[] af=new AudioFile[pa.length];
				    System.arraycopy(pa, 0, af, 0, pa.length);
				    playNewPlaylist(af, intent.getIntExtra("position", 0));
				}
			}
			break;
		case ACTION_PLAY_PAUSE:
			// A toggle from the notification keeps the foreground notification; any other caller's
			// pause removes it.
			togglePlayPause(!intent.hasExtra("from_notify"));
			break;
		case ACTION_SHOW_PLAYER:
			showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
			break;
		case ACTION_NEXT_TRACK:
			nextTrack();
			break;
		case ACTION_PREV_TRACK:
			prevTrack();
			break;
		case ACTION_TOGGLE_REPEAT:
			setLoop(!isLoop());
			break;
		case ACTION_TOGGLE_SHUFFLE:
			setRandom(!isRandom());
			break;
		}
		// The system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// Same dispatch as onStartCommand, except that play/pause here always drops the
			// notification on pause, and actions 7 and 8 are handled.
			if(B_ACTION_PLAYER_CONTROL.equals(intent.getAction())){
				int act=intent.getIntExtra("action", -1);
				Log.d("vk", "action="+act);
				switch(act){
				case ACTION_NEW_FILE:
					currentPlaylist=null;
					statusUserID=intent.getIntExtra("act_uid", 0);
					playNewFile((AudioFile)intent.getParcelableExtra("file"));
					break;
				case ACTION_NEW_PLAYLIST:
					Parcelable[] pa=intent.getParcelableArrayExtra("list");
					AudioFile[] alist=new AudioFile[pa.length];
					System.arraycopy(pa, 0, alist, 0, pa.length);
					statusUserID=intent.getIntExtra("act_uid", 0);
					playNewPlaylist(alist, intent.getIntExtra("position", 0));
					break;
				case ACTION_PLAY_PAUSE:
					togglePlayPause();
					break;
				case ACTION_SHOW_PLAYER:
					showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
					break;
				case ACTION_NEXT_TRACK:
					nextTrack();
					break;
				case ACTION_PREV_TRACK:
					prevTrack();
					break;
				case ACTION_PAUSE_IF_PLAYING:
					if(isPlaying()){
						// The flag is what lets action 8 or a focus gain resume later.
						pausedBySystem=true;
						togglePlayPause();
					}
					break;
				case ACTION_PLAY_IF_PAUSED:
					// Resumes only a system-made pause; the resume branch of togglePlayPause
					// clears pausedBySystem.
					if(!isPlaying() && pausedBySystem){
						togglePlayPause();
					}
					break;
				case ACTION_TOGGLE_REPEAT:
					setLoop(!isLoop());
					break;
				case ACTION_TOGGLE_SHUFFLE:
					setRandom(!isRandom());
					break;
				}
			}
			if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
				// State 1 means plugged. Playback pauses only on a plugged-to-unplugged change, so
				// an unplug event without an earlier plug event seen by this receiver leaves
				// playback running.
				boolean insert=intent.getIntExtra("state", 0)==1;
				if(!insert && headsetPlugState && isPlaying()) togglePlayPause();
				headsetPlugState=insert;
			}
			if("com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				int aid=intent.getIntExtra("aid", 0);
				int oid=intent.getIntExtra("oid", 0);
				Log.d("vk", "PS Cover available: "+aid+"_"+oid);
				// Covers for tracks other than the current one are ignored.
				if(currentFile!=null && currentFile.aid==aid && currentFile.oid==oid){
					getCoverForWidgets();
				}
			}
		}
	};


    /**
     * Switches to a new file: it ends cache playback of the old one, updates the media controls,
     * notification and view, then loads the new player on a worker thread. A null file is ignored.
     */
    private void playNewFile(final AudioFile file){
		// Each new file starts at 0; needSeekTo is only meant to restore a paused track.
		needSeekTo=0;
		Log.d("vk", "New file "+file);
		if(file!=null){
			if(currentFile!=null){
				AudioCache.endPlayback(currentFile.oid, currentFile.aid);
                broadcastPlayStateChanged(false);
			}
			currentFile=file;
			registerRemoteControl();
            broadcastPlayStateChanged(false);
            // After 2 s, the track's broadcast is sent only if it is still current, so tracks
            // skipped within 2 s are never broadcast.
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    try{
                        Thread.sleep(2000);
                    }catch(Exception e){
                    }
                    if(currentFile!=null && file.oid==currentFile.oid && file.aid==currentFile.aid)
                        updateBroadcast();
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
			// Attach views belong to the previous track.
			attachViews.clear();
			if(view!=null) view.post(new Runnable(){
				public void run(){
					try{
						view.setProgress(0, "0:00");
						view.setBuffered(0);
						view.displayInfo(file);
						if(currentPlaylist!=null)view.setNumber(playlistPosition+1, currentPlaylist.length);
					}catch(Exception x){}
				}
			});
			// Set before any player exists, so that isPlaying and togglePlayPause treat the track
			// as loading.
			initing=true;
			if(notificationViews!=null){
			    notificationViews.setTextViewText(R.id.anotify_artist, file.artist);
			    notificationViews.setTextViewText(R.id.anotify_title, file.title);
			}else{
			    notification=new Notification.Builder(this, "player").setSmallIcon(R.drawable.ic_stat_notify_play).setContentTitle(file.artist).setContentText(file.title).setContentIntent(notificationContentIntent).setOngoing(true).build();
			}
			// Calling startForeground for each track shows that track's notification.
			startForeground(ID_NOTIFICATION, notification);
            for(AttachViewCallback callback:attachCallbacks){
                callback.onPlayStateChanged(currentFile.oid, currentFile.aid, STATE_INITING);
            }
			// Network lookup and player setup run off the calling thread; pauseAfterInit is reset
			// so that a pause made while the previous track was loading does not carry over.
			new Thread(new Runnable(){
				public void run(){
					pauseAfterInit=false;
					// The URL is fetched only when the file has none and is not cached; a cached
					// file plays without a URL. A parse failure in success is routed into fail.
					if(currentFile.url==null && !AudioCache.isCached(currentFile.oid, currentFile.aid)){
						new APIRequest("execute").param("code", "return API.audio.getById({\"audios\":\""+currentFile.oid+"_"+currentFile.aid+"\"})[0].url;").handler(new APIRequest.APIHandler(){
							@Override
							public void success(JSONObject resp){
								try{
									currentFile.url=resp.getString("response");
									doStartPlayer();
								}catch(Exception x){
									fail(0, null);
								}
							}
							@Override
							public void fail(int ecode, String emsg){
								// No address to play: the previous track's player goes too.
								if(player!=null) player.release();
								player=null;
								initing=false;
								broadcastPlayStateChanged(false);
							}
						}).exec();
					}else{
						doStartPlayer();
					}
				}
			}).start();
			updateWidgets();
		}
	}

    /**
     * Tears down any old player, builds a new one and picks its data source. Setup runs
     * synchronized on the service, the same lock the onPrepared UI runnable takes before it reads
     * player.
     */
    private void doStartPlayer(){
    	if(player!=null){
            try{
                // stop throws IllegalStateException in some player states, so such errors are
                // ignored before release.
                player.stop();
            }catch(Exception x){}
            player.release();
        }
        synchronized(this){
            try{
                if(player!=null) player.release();
                Log.d("vk", "player starting");
                initing=true;
                nBuffered=0;
                player=new MediaPlayer();
                if(player==null){
                	Log.e("vk", "Player=null");
                	return;
                }
                // The partial wake lock keeps the CPU running during playback with the screen off.
                player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                player.setOnBufferingUpdateListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                currentIsCached=false;
                // The cache lives on external storage, so without mounted storage the track is
                // always streamed directly.
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                	boolean isCached=AudioCache.isCached(currentFile.oid, currentFile.aid);
                	boolean enableCache=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableAudioCache", true);
                	if(isCached){
                		AlbumArtRetriever.saveCoversFromFile(currentFile.oid, currentFile.aid);
                	}
                	// Case 1: a cached file on a normal player plays from its local path, and its
                	// play time is updated.
                	if(isCached && !buggyPlayer){
                		currentIsCached=true;
                		AudioCache.updatePlayTime(currentFile.oid, currentFile.aid);
                		player.setDataSource(AudioCache.getFile(currentFile.oid, currentFile.aid).getAbsolutePath());
                	}else if((enableCache && getExternalFreeSpace()>MIN_SPACE_TO_CACHE) || (buggyPlayer && isCached)){
                        if(!NetworkStateReceiver.isConnected() && !isCached) throw new IOException("no network");
                        // A cached file is fully present, so buffering updates are switched off.
                        if(isCached) player.setOnBufferingUpdateListener(null);
                        // playback goes through the local caching proxy
                        String u=currentFile.url+"___"+currentFile.oid+"___"+currentFile.aid;
                        // SDK 8 and above look up android.util.Base64 by reflection and encode the
                        // url___oid___aid string; older versions put the raw string in the path.
                        try{
                        	if(Integer.parseInt(Build.VERSION.SDK)>=8){
                        		String b64=(String)Class.forName("android.util.Base64").getMethod("encodeToString", byte[].class, int.class).invoke(null, u.getBytes("UTF-8"), 1|2|8);
                        		player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+b64+(buggyPlayer?".mp3":""));
                        	}else{
                        		player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+u);
                        	}
                        }catch(Exception x){}
                    }else{
                         // Case 3: direct streaming; the IOException for no network lands in the
                         // catch below, which releases the player.
                         if(!NetworkStateReceiver.isConnected())
                             throw new IOException("no network");
                         player.setDataSource(currentFile.url);
                    }
                }else{
                     if(!NetworkStateReceiver.isConnected())
                         throw new IOException("no network");
                     player.setDataSource(currentFile.url);
                }
                Log.d("vk", "player preparing");
                // Runs when prepareAsync finishes, and does the starting, timer cleanup and state
                // broadcast.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                    public void onPrepared(MediaPlayer mp){
                     try{
                         // Restores the position saved at pause, when a released player was
                         // rebuilt to resume.
                         if(needSeekTo!=0){
                             player.seekTo(needSeekTo);
                             needSeekTo=0;
                         }
                         player.setLooping(loop);
                        // A pause requested during loading leaves the player prepared but silent.
                        if(!pauseAfterInit) player.start();
                        if(view!=null) view.post(new Runnable(){
                             public void run(){
                                 // A successful prepare resets the error count that limits
                                 // automatic skips.
                                 errorRetries=5;
                                 synchronized(AudioPlayerService.this){
                                     try{
                                         view.displayInfo(currentFile);
                                         view.setPlaying(player.isPlaying());
                                     }catch(Exception x){}
                                 }
                             }
                         });
                         initing=false;
                         Log.d("vk", "player started");
                         // The player is live again, so the pending release and service-stop
                         // timers are cancelled.
                         if(playerStopTimer!=null)try{
                             playerStopTimer.cancel();
                         }catch(Exception x){}
                         playerStopTimer=null;
                         if(serviceStopTimer!=null)try{
                             serviceStopTimer.cancel();
                         }catch(Exception x){}
                         serviceStopTimer=null;
                         // If the user paused during loading, togglePlayPause has already
                         // broadcast the paused state.
                         if(!pauseAfterInit) broadcastPlayStateChanged(true);
                         startUpdatingProgress();
                         pauseAfterInit=false;
                     }catch(Exception x){}
                    }
                });
                // Returns at once; a failed prepare is reported through onError.
                player.prepareAsync();
            }catch(Exception x){
                Log.w("vk", x);
                // Nothing will play: the player goes, so that play starts it anew.
                if(player!=null) player.release();
                player=null;
                initing=false;
                broadcastPlayStateChanged(false);
            }
        }
	}

	/**
	 * Sets the list, builds the shuffled copy if shuffle is on, and plays the entry at pos.
	 */
	private void playNewPlaylist(AudioFile[] list, int pos){
		currentPlaylist=list;
		if(random){
		    randomPlaylist=new AudioFile[list.length];
		    System.arraycopy(list, 0, randomPlaylist, 0, list.length);
		    // Shuffles by swapping random pairs list.length*2 times, never touching index pos, so
		    // the chosen track keeps its index in both lists; lists of 1 or 2 stay in order.
		    // Example: length 5, pos 2 gives 10 swaps among indices 0, 1, 3, 4.
		    if(list.length>2){
		        Random rand=new Random();
		        for(int i=0;i<list.length*2;i++){
		            int pos1=rand.nextInt(list.length);
		            int pos2=rand.nextInt(list.length);
		            if(pos1==pos2 || pos1==pos || pos2==pos){
		            	// A rejected pair does not count, so the loop retries until enough valid
		            	// swaps are made.
		            	i--;
		                continue;
		            }
		            AudioFile f=randomPlaylist[pos1];
		            randomPlaylist[pos1]=randomPlaylist[pos2];
		            randomPlaylist[pos2]=f;
		        }
		    }
		}
		playlistPosition=pos;
		playNewFile(list[pos]);
	}



	public void togglePlayPause(){
        togglePlayPause(true);
    }

	/**
	 * Three cases: still loading, no player (released by the timer or failed), or a live player.
	 */
	public void togglePlayPause(boolean cancelNotify){
        if(initing){
			// Only records the wish; onPrepared reads it to decide whether to start.
			pauseAfterInit=!pauseAfterInit;
            broadcastPlayStateChanged(!pauseAfterInit);
		}else if(player==null){
			if(serviceStopTimer!=null)try{
				serviceStopTimer.cancel();
			}catch(Exception x){}
			serviceStopTimer=null;
			doStartPlayer();
		}else{
            try{
    			if(player.isPlaying()){
    				player.pause();
    				// Saving the position lets the rebuild after the 60 s release resume at the
    				// same spot.
    				needSeekTo=player.getCurrentPosition();
                    if(cancelNotify)
                        stopForeground(true);
                    else{
                        startForeground(ID_NOTIFICATION, notification);
                    }
    				if (playerStopTimer!=null) try{
    					playerStopTimer.cancel();
    				}catch(Exception x){}
    				// The player is released after 1 minute and the service stopped after 30
    				// minutes, unless playback resumes first.
    				playerStopTimer=new Timer();
    				playerStopTimer.schedule(new ReleasePlayerRunnable(), PLAYER_RELEASE_DELAY);
    				if (serviceStopTimer!=null) try{
    					serviceStopTimer.cancel();
    				}catch(Exception x){}
    				serviceStopTimer=new Timer();
    				serviceStopTimer.schedule(new StopServiceRunnable(), SERVICE_STOP_DELAY);
                    broadcastPlayStateChanged(false);
    			}else{
    				if(playerStopTimer!=null)try{
    					playerStopTimer.cancel();
    				}catch(Exception x){}
    				playerStopTimer=null;
    				if(serviceStopTimer!=null)try{
    					serviceStopTimer.cancel();
    				}catch(Exception x){}
    				serviceStopTimer=null;
    				pausedBySystem=false;
    				player.start();
                    startForeground(ID_NOTIFICATION, notification);
                    broadcastPlayStateChanged(true);
                    // Asks for audio focus again if it was lost while paused.
                    if(!haveAudioFocus) registerRemoteControl();
                }
                if(view!=null) view.setPlaying(player.isPlaying());
                updateWidgets();
            }catch(Exception x){}
        }
	}


	/**
	 * Does nothing without a current file. Otherwise it updates the lock-screen state, the
	 * callbacks and the list broadcast, and takes or schedules release of the Wi-Fi lock.
	 */
	private void broadcastPlayStateChanged(boolean playing){
		if(currentFile==null)return;
        if(remoteControlClient!=null){
            remoteControlClient.setPlaybackState(playing?RemoteControlClient.PLAYSTATE_PLAYING:RemoteControlClient.PLAYSTATE_PAUSED);
        }
		for(AttachViewCallback callback:attachCallbacks){
            callback.onPlayStateChanged(currentFile.oid, currentFile.aid, playing?STATE_PLAYING:STATE_PAUSED);
		}
		sendBroadcast(new Intent(ACTION_UPDATE_AUDIO_LISTS));
		try{
            // Example: pause at t=0 starts a 5 s release thread, and play at t=3 finds the lock
            // held and sets the flag, so at t=5 the thread clears the flag and keeps the lock.
            if(playing){
                if(!wifiLock.isHeld()){
                    wifiLock.acquire();
                }else{
                    cancelReleaseWifiLock=true;
                }
                Log.d("vk", "acquired wifi lock");
            }else{
                new Thread(new Runnable(){
                    public void run(){
                        try{
                            Thread.sleep(5000);
                        }catch(Exception x){}
                        if(cancelReleaseWifiLock){
                            cancelReleaseWifiLock=false;
                        }else{
                            if(wifiLock.isHeld()) wifiLock.release();
                            Log.d("vk", "released wifi lock");
                        }
                    }
                }).start();
            }
        }catch(Exception x){}
	}

	public AudioFile getCurrentFile(){
		return currentFile;
	}

	/**
	 * While loading with no player yet, reports playing unless a pause was requested; once a
	 * player exists, loading always counts as playing. An exception from the player falls back to
	 * initing.
	 */
	public boolean isPlaying(){
		if (player==null) return initing && !pauseAfterInit;
		try{
			return initing || player.isPlaying();
		}catch(Exception x){
			return initing;
		}
	}

	/**
	 * Replaces any existing timer and fills the new view on its UI thread with the current track,
	 * buffer, state and position number.
	 */
	public void registerPlayerView(final AudioPlayerView playerView){
		this.view=playerView;
		if(timer!=null)timer.cancel();
		timer=new Timer();
		timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		playerView.post(new Runnable(){
			public void run(){
				if(currentFile==null) return;
				if(playerView==null) return;
				playerView.displayInfo(currentFile);
				playerView.setBuffered(nBuffered*10);
				playerView.setPlaying(isPlaying());
				if(currentPlaylist!=null)playerView.setNumber(playlistPosition+1, currentPlaylist.length);
			}
		});
	}

	/**
	 * Only the registered view can unregister; the timer keeps running while progress callbacks
	 * remain.
	 */
	public void unregisterPlayerView(AudioPlayerView playerView){
		if(view!=null && view.equals(playerView)){
            if(progressCallbacks.size()==0){
                timer.cancel();
                timer=null;
            }
			view=null;
		}
	}

	/**
	 * pos is in thousandths of the duration. Example: duration 200,000 ms and pos 250 give
	 * seekTo(50,000).
	 */
	public void seek(int pos){
		if(player!=null){
            try{
                player.seekTo((int)(player.getDuration()/1000.0f*pos));
            }catch(Exception x){}
        }
	}

	/**
	 * Called by the player with 0 to 100; the view and the callbacks receive it times 10.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent){
		nBuffered=percent;
		if(view!=null) view.setBuffered(percent*10);
		if(currentFile!=null)for(ProgressCallback callback:progressCallbacks)
            callback.onBufferProgressChanged(currentFile.oid, currentFile.aid, percent*10);
	}

	public void nextTrack(){
		if(currentPlaylist==null) return;
		// Normal advance wraps from the last index to 0; with shuffle on, the same index is read
		// from randomPlaylist.
		if(statusUserID==0){
			playlistPosition++;
			if(playlistPosition>=currentPlaylist.length)playlistPosition=0;
			playNewFile(random?randomPlaylist[playlistPosition]:currentPlaylist[playlistPosition]);
		}else{
			// In status mode, the user's current audio is built into an AudioFile and stored at
			// the next position of a copy of the list that is one entry longer. A status without
			// audio, or a failed request, changes nothing.
			new APIRequest("status.get").param("uid", statusUserID).handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject resp){
					try{
						JSONObject r=resp.getJSONObject("response");
						JSONObject song=r.optJSONObject("audio");
						if(song!=null){
							AudioFile f=new AudioFile();
							f.aid=song.getInt("aid");
							f.oid=song.getInt("owner_id");
							f.duration=song.getInt("duration");
							f.artist=song.getString("artist");
							f.title=song.getString("title");
							f.url=song.getString("url");
							// Example: duration 245 gives "4:05".
							f.durationS=String.format("%d:%02d", f.duration/60, f.duration%60);
							AudioFile[] alist=new AudioFile[currentPlaylist.length+1];
							System.arraycopy(currentPlaylist, 0, alist, 0, currentPlaylist.length);
							playlistPosition++;
							alist[playlistPosition]=f;
							currentPlaylist=alist;
							playNewFile(currentPlaylist[playlistPosition]);
						}
					}catch(Exception x){
						Log.w("vk", x);
					}
				}

				@Override
				public void fail(int ecode, String emsg){
				}
			}).exec();
		}
	}

	/**
	 * Wraps from index 0 to the last entry; the shuffled list is used only when shuffle is on and
	 * no status user is followed.
	 */
	public void prevTrack(){
		if(currentPlaylist==null)return;
		playlistPosition--;
		if(playlistPosition<0)playlistPosition=currentPlaylist.length-1;
		playNewFile(random && statusUserID==0?randomPlaylist[playlistPosition]:currentPlaylist[playlistPosition]);
	}

	/**
	 * Also runs after onError returns false, which is how errorRetries reaches 0 after repeated
	 * failing tracks and stops the automatic advance.
	 */
	@Override
	public void onCompletion(MediaPlayer mp){
		for(AudioAttachView v:attachViews){
			v.setPlaying(false);
		}
        broadcastPlayStateChanged(false);
        if(currentPlaylist!=null){
            if(errorRetries>0)
                nextTrack();
            if(errorRetries<=0) errorRetries=5;
        }else{
            stopForeground(true);
            if(view!=null) view.post(new Runnable(){
                @Override
                public void run(){
                    view.setPlaying(false);
                    view.setProgress(0, "0:00");
                    view.setBuffered(0);
                }
            });
        }
	}

	/**
	 * Opens the player screen in a new task only when no visible player view is registered.
	 */
	public void showPlayer(boolean animate, boolean fromNotification){
		if(view==null || view.getVisibility()==View.GONE){
			Intent intent=new Intent(getApplicationContext(), FragmentWrapperActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			intent.putExtra("class", "AudioPlayerFragment");
			intent.putExtra("args", new Bundle());
			intent.putExtra("overlaybar", true);
			startActivity(intent);
		}
	}

	public boolean isViewShown(){
		return view!=null && view.getVisibility()!=View.GONE;
	}

	/**
	 * -1 when nothing is loaded.
	 */
	public int getOid(){
		return currentFile!=null ? currentFile.oid : -1;
	}

	public int getAid(){
		return currentFile!=null ? currentFile.aid : -1;
	}

	public void addAttachView(AudioAttachView v){
		attachViews.add(v);
		v.setPlaying(isPlaying());
	}
	public void removeAttachView(AudioAttachView v){
		attachViews.remove(v);
	}

	/**
	 * Timer tasks run on their own threads.
	 */
	private class StopServiceRunnable extends TimerTask{
		@Override
		public void run(){
			stopSelf();
			serviceStopTimer=null;
		}
	}

	/**
	 * After a long pause the player is freed; togglePlayPause and the call listener rebuild it
	 * through doStartPlayer.
	 */
	private class ReleasePlayerRunnable extends TimerTask{
        @Override
		public void run(){
			if(player!=null){
				try{
					player.stop();
					player.release();
					player=null;
					playerStopTimer=null;
					Log.d("vk", "Player released.");
				}catch(Exception x){}
			}
		}
	}


	/**
	 * An unknown error with an I/O extra on a file not yet retried, or what == -38, is handled
	 * quietly by returning true. Any other error shows a toast, uses up one retry and returns
	 * false, so onCompletion follows.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra){
		if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN && extra==MediaPlayer.MEDIA_ERROR_IO && !currentFile.retried){
			Log.d("vk", "404 not found");
		}else if (what!=-38){
			Log.e("vk", "MediaPlayer error: "+what+", "+extra);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.audio_play_error), Toast.LENGTH_SHORT).show();
			errorRetries--;
			return false;
		}
		return true;
	}

	/**
	 * Registers the media button receiver, requests audio focus if it is not held, sets up the
	 * lock-screen client with the current metadata, then asks for the cover. It runs for every new
	 * file, and on resume when focus is not held.
	 */
	public void registerRemoteControl(){
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        try{
        	am.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
			Intent mediaButtonIntent=new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(new ComponentName(this, MediaButtonReceiver.class));
			PendingIntent mediaPendingIntent=PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

			AudioManager.OnAudioFocusChangeListener audioFocusChangeListener=new AudioManager.OnAudioFocusChangeListener(){
				@Override
				public void onAudioFocusChange(int focusChange){
					// On a focus gain, playback that was ducked fades back in from 0.2, and a
					// system-made pause resumes.
					if(focusChange==AudioManager.AUDIOFOCUS_GAIN){
						Log.d("vk", "AUDIOFOCUS_GAIN");
						if(player!=null && !haveAudioFocus){
							if(isPlaying()){
								fadeIn(0.2f);
							}else if(pausedBySystem){
								pausedBySystem=false;
								togglePlayPause();
							}
						}
						haveAudioFocus=true;
					}
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS){
						Log.d("vk", "AUDIOFOCUS_LOSS");
						if(player!=null && haveAudioFocus){
							try{
								if(player.isPlaying()){
									togglePlayPause();
									pausedBySystem=true;
								}
							}catch(Exception x){}
						}
						haveAudioFocus=false;
					}
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
						Log.d("vk", "AUDIOFOCUS_LOSS_TRANSIENT");
						if(player!=null){
							try{
								if(player.isPlaying()){
									pausedBySystem=true;
									togglePlayPause();
								}
							}catch(Exception x){}
					    }
						haveAudioFocus=false;
					}
					// Ducking fades to 20% volume in 50 steps of 10 ms, about 0.5 s.
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
						Log.d("vk", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
						if(player!=null){
							try{
								if(player.isPlaying()){
									fadeOut(0.2f);
								}
							}catch(Exception x){}
						}
						haveAudioFocus=false;
					}
				}
			};
			// Focus is requested only when not held, and haveAudioFocus turns true 500 ms later on
			// another thread, so focus callbacks in that window see no focus.
			if(!haveAudioFocus){
				Log.d("vk", "Request audio focus. "+haveAudioFocus);
				// requestAudioFocus is looked up by reflection
				Method m=am.getClass().getMethod("requestAudioFocus",
						Class.forName("android.media.AudioManager$OnAudioFocusChangeListener"),
						Integer.TYPE, Integer.TYPE);
				m.invoke(am, audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				focusListener=audioFocusChangeListener;
				new Thread(new Runnable(){
					public void run(){
						try{
							Thread.sleep(500);
						}catch(Exception x){
						}
						haveAudioFocus=true;
					}
				}).start();
			}

			// On SDK 14 and above, the lock-screen client first gets null artwork;
			// getCoverForWidgets fills it in once the cover loads.
			if(Build.VERSION.SDK_INT>=14){
				remoteControlClient=new RemoteControlClientCompat(mediaPendingIntent);
				am.registerRemoteControlClient((RemoteControlClient)remoteControlClient.getActualRemoteControlClientObject());
				remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				remoteControlClient.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
					RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
					RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
				);
				remoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title)
					.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
					.apply();
			}
			getCoverForWidgets();

        	Log.d("vk", "registered...");
        }catch(Exception x){
        }
	}
	public void setVolume(float vol){
		if(player!=null) try{
            player.setVolume(vol, vol);
        }catch(Exception x){}
	}
	/**
	 * Gives up the media buttons, the last focus listener stored in focusListener, and the
	 * lock-screen client.
	 */
	public void unregisterRemoteControl(){
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        try{
       		Method m=am.getClass().getMethod("unregisterMediaButtonEventReceiver",
       				ComponentName.class);
        	m.invoke(am, new ComponentName(this, MediaButtonReceiver.class));
			am.abandonAudioFocus(focusListener);
			haveAudioFocus=false;
        	if(Build.VERSION.SDK_INT>=14) am.unregisterRemoteControlClient((RemoteControlClient)remoteControlClient.getActualRemoteControlClientObject());
        }catch(Exception x){
        }
	}

	/**
	 * Acts only on files whose oid equals Global.uid inside a playlist. It returns true when the
	 * list becomes empty and playback is torn down, and false otherwise, including after moving on
	 * to the next track.
	 */
	public boolean removeCurrentFile(){
		if(currentFile.oid==Global.uid && currentPlaylist!=null){
			AudioFile[] list=new AudioFile[currentPlaylist.length-1];
			if(list.length==0){
				try{
	                stopForeground(true);
	                for(AudioAttachView v:attachViews){
	                    v.setPlaying(false);
	                }
	                MediaPlayer oldPlayer=player;
	                player=null;
	                currentFile=null;
	                currentPlaylist=null;
	                updateWidgets();
	                oldPlayer.release();
	            }catch(Exception x){}
				return true;
			}else{
				// Copies the entries before and after the current one. Example: position 1 in a
				// list of 4 keeps old indices 0, 2 and 3.
				System.arraycopy(currentPlaylist, 0, list, 0, playlistPosition);
				System.arraycopy(currentPlaylist, playlistPosition+1, list, playlistPosition, currentPlaylist.length-1-playlistPosition);
				currentPlaylist=list;
				// Example: removing the last entry of 4 leaves position 3 beyond the new length of
				// 3, so playback wraps to 0.
				if (playlistPosition>=currentPlaylist.length)
					playlistPosition=0;
				playNewFile(currentPlaylist[playlistPosition]);
			}
		}
		return false;
	}

	public int getPlaylistPosition(){
		return playlistPosition;
	}
	private boolean headsetPlugState=false;
	private boolean haveAudioFocus=false;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	/**
	 * Position in ms, restored in onPrepared; set on pause and cleared by playNewFile.
	 */
	private int needSeekTo=0;
	/**
	 * Pauses on ringing or off-hook, and resumes when the call goes idle. It calls player.pause
	 * directly, so the notification and timers are untouched. If the player was released during
	 * the call it is rebuilt, then faded in from 0.01 over about 2 s.
	 */
	private class CallStateReceiver extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE){
				if(isPlaying() && player!=null){
					pausedByCall=true;
					if(player!=null)player.pause();
				}
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				if(player!=null)
					player.start();
				else{
					if (serviceStopTimer!=null) try{
    					serviceStopTimer.cancel();
    				}catch(Exception x){}
    				serviceStopTimer=null;
					doStartPlayer();
				}
				fadeIn();
			}
		}
	}

	public static interface AttachViewCallback{
		public void onPlayStateChanged(int oid, int aid, int state);
	}
	public static interface ProgressCallback{
		public void onPlayProgressChanged(int oid, int aid, int progressPercent);
		public void onBufferProgressChanged(int oid, int aid, int bufferPercent);
	}

	/**
	 * Ends cache playback, clears the track so the widgets show nothing, and detaches the receiver
	 * and the call listener.
	 */
	@Override
	public void onDestroy(){
		if(currentFile!=null)
            AudioCache.endPlayback(currentFile.oid, currentFile.aid);
		currentFile=null;
        unregisterReceiver(receiver);
        updateWidgets();
        if(telManager!=null) telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
        sharedInstance=null;
		super.onDestroy();
	}

	/**
	 * The original IDs are saved only once (oldAid 0 means none saved yet), so repeated calls keep
	 * the first originals for resetCurrentFileIDs.
	 */
	public void setCurrentFileIDs(int oid, int aid){
		Log.d("vk", "Set current file ids "+oid+"_"+aid);
		if(currentFile.oldAid==0){
			currentFile.oldAid=currentFile.aid;
			currentFile.oldOid=currentFile.oid;
			Log.d("vk", "Saved old ids "+currentFile.oldOid+"_"+currentFile.oldAid);
		}
		currentFile.oid=oid;
		currentFile.aid=aid;
	}
	public void resetCurrentFileIDs(){
		if(currentFile.oldAid==0) return;
		currentFile.aid=currentFile.oldAid;
		currentFile.oid=currentFile.oldOid;
		currentFile.oldAid=currentFile.oldOid=0;
		Log.d("vk", "Reset file id to "+currentFile.oid+"_"+currentFile.aid);
	}

	/**
	 * Widgets are refreshed only for widget classes that have placed instances.
	 */
	private void updateWidgets(){
		AppWidgetManager awm=AppWidgetManager.getInstance(this);
		int[] ids=awm.getAppWidgetIds(new ComponentName(this, PlayerWidget.class));
		if(ids!=null && ids.length>0) PlayerWidget.update(this, awm);
		ids=awm.getAppWidgetIds(new ComponentName(this, PlayerBigWidget.class));
		if(ids!=null && ids.length>0) PlayerBigWidget.update(this, awm);
	}

	public boolean isLoop(){
		return loop;
	}
	/**
	 * Applies to the live player now, and to later players in onPrepared.
	 */
	public void setLoop(boolean loop){
		this.loop=loop;
		if(player!=null)try{
			player.setLooping(loop);
		}catch(Exception x){}
		updateWidgets();
	}
	public boolean isRandom(){
		return random;
	}
	/**
	 * Reshuffles as playNewPlaylist does, keeping the current index fixed; turning shuffle off
	 * keeps the old copy, but nextTrack no longer reads it.
	 */
	public void setRandom(boolean random){
		this.random=random;
		if(random && currentPlaylist!=null){
		    randomPlaylist=new AudioFile[currentPlaylist.length];
		    System.arraycopy(currentPlaylist, 0, randomPlaylist, 0, currentPlaylist.length);
		    if(currentPlaylist.length>2){
		        Random rand=new Random();
		        for(int i=0;i<currentPlaylist.length*2;i++){
		            int pos1=rand.nextInt(currentPlaylist.length);
		            int pos2=rand.nextInt(currentPlaylist.length);
		            if(pos1==pos2 || pos1==playlistPosition || pos2==playlistPosition){
		            	i--;
		                continue;
		            }
		            AudioFile f=randomPlaylist[pos1];
		            randomPlaylist[pos1]=randomPlaylist[pos2];
		            randomPlaylist[pos2]=f;
		        }
		    }
		}
		updateWidgets();
	}


	public void cacheCurrentFile(){
		AudioCache.saveCurrent(true);
	}


    /**
     * Free bytes are available blocks times block size, with the cast done before multiplying to
     * avoid int overflow. Example: 100,000 blocks of 4,096 bytes give 409,600,000.
     */
    private long getExternalFreeSpace(){
        StatFs stat=new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return (long)stat.getAvailableBlocks()*stat.getBlockSize();
    }

    /**
     * Replaces the track without playing it and leaves single-file mode.
     */
    public void setCurrentFile(AudioFile file){
        this.currentFile=file;
        currentPlaylist=null;
    }

    /**
     * Compares the saved and the new targets: added ones get the current file, dropped ones get
     * null, and the new list is saved comma-joined. Example: saved [1,2], new [2,3] gives enable
     * [3] and disable [1].
     */
    public void setBroadcast(ArrayList<Integer> targets){
        if(currentFile==null) return;
        ArrayList<Integer> prev=getBroadcastTargets();
        ArrayList<Integer> enable=new ArrayList<Integer>();
        ArrayList<Integer> disable=new ArrayList<Integer>();
        for(int id:targets){
            if(!prev.contains(id))
                enable.add(id);
        }
        for(int id:prev){
            if(!targets.contains(id))
                disable.add(id);
        }
        Log.i("vk", "Set broadcast: enable="+enable+", disable="+disable);
        getSharedPreferences((String)null, 0).edit().putString("audio_broadcast", TextUtils.join(",", targets)).commit();
        if(enable.size()>0) new AudioSetBroadcast(currentFile, enable).exec();
        if(disable.size()>0) new AudioSetBroadcast(null, disable).exec();
    }

    /**
     * Called 2 s after a track starts; sends nothing when no targets are saved.
     */
    public void updateBroadcast(){
        ArrayList<Integer> t=getBroadcastTargets();
        if(t.size()==0) return;
        new AudioSetBroadcast(currentFile, t).exec();
    }

    /**
     * Parses the saved comma-joined IDs and skips any entry that is not an integer.
     */
    public ArrayList<Integer> getBroadcastTargets(){
        ArrayList<Integer> result=new ArrayList<Integer>();
        String[] ss=getSharedPreferences((String)null, 0).getString("audio_broadcast", "").split(",");
        for(String id:ss){
            try{
                result.add(Integer.parseInt(id));
            }catch(Exception x){
            }
        }
        return result;
    }

    public boolean isBroadcast(){
        return getBroadcastTargets().size()>0;
    }

    /**
     * Fades from 0.01 to 1.0 in 100 steps of 20 ms, about 2 s, and stops at the first exception,
     * such as when player is null.
     */
    public void fadeIn(){
        new Thread(new Runnable(){
            public void run(){
                int i=1;
                while(i<=100){
                    try{
                        float vol=i/100.0f;
                        player.setVolume(vol, vol);
                        try{
                            Thread.sleep(20);
                        }catch(Exception x){
                        }
                        i++;
                    }catch(Exception x){
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Example: from 0.2 goes 0.216, 0.232, and so on up to 1.0 over 50 steps of 10 ms.
     */
    public void fadeIn(final float from){
        new Thread(new Runnable(){
            public void run(){
                for(int i=1;i<=50;i++){
                    try{
                        float vol=from+i/50.0f*(1-from);
                        player.setVolume(vol, vol);
                        try{
                            Thread.sleep(10);
                        }catch(Exception x){}
                    }catch(Exception x){
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Steps downward from full volume; with to = 0.2 the last step sets 0.216, not exactly 0.2.
     */
    public void fadeOut(final float to){
        new Thread(new Runnable(){
            public void run(){
                for(int i=50;i>=1;i--){
                    try{
                        float vol=to+i/50.0f*(1-to);
                        player.setVolume(vol, vol);
                        try{
                            Thread.sleep(10);
                        }catch(Exception x){}
                    }catch(Exception x){
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Loads the current track's cover asynchronously. The callbacks act only if the track is still
     * current: they refresh the widgets and set the lock-screen artwork, or clear the artwork when
     * no cover is available.
     */
    private void getCoverForWidgets(){
    	Log.d("vk", "Before get cover image");
		AlbumArtRetriever.getCoverImage(currentFile.aid, currentFile.oid, 0, new AlbumArtRetriever.ImageLoadCallback(){
			@Override
			public void onImageLoaded(final Bitmap bmp, int oid, int aid){
				Log.d("vk", "Image loaded");
				if(oid==currentFile.oid && aid==currentFile.aid){
					updateWidgets();
					if(remoteControlClient!=null){
						Log.d("vk", "Before apply");
						remoteControlClient.editMetadata(true)
							.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist)
							.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist)
							.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title)
							.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp)
							.apply();
						Log.d("vk", "Apply");
					}
				}
			}
			@Override
			public void notAvailable(int oid, int aid){
    			Log.w("vk", "Image failed!");
				if(remoteControlClient!=null && oid==currentFile.oid && aid==currentFile.aid){
					remoteControlClient.editMetadata(true)
						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist)
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title)
						.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
						.apply();
				}
			}
		});
	}
}
