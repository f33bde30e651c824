/*
 * Plays one video full screen in landscape from the file passed in the launching intent. When the
 * file has no stream URL, it first fetches the full record. When several qualities exist, it asks
 * which one to play. It then builds a PlayerWrapper over either a TextureView or a SurfaceView.
 * The wrapper reports back through PlayerStateListener callbacks (ready, position, buffering,
 * completion, error), and these hop to the UI thread to drive the seek bar, time labels, spinner
 * and end menu. Control bars auto-hide through one shared Timer field that hideUI(int),
 * cancelHideUI and showUI replace or cancel. Stats requests go out on start, on replay and once
 * half the duration has played.
 */
package com.syvitix.androidnmw5;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.syvitix.androidnmw5.api.VideoFile;
import com.syvitix.androidnmw5.api.VideoGetById;
import com.syvitix.androidnmw5.api.VideoReportStats;
import com.syvitix.androidnmw5.media.PlayerWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewVideoPlayerActivity extends SherlockActivity implements PlayerWrapper.PlayerStateListener, OnSeekBarChangeListener
{
	private SurfaceView surface;
	private PlayerWrapper player;
	private VideoFile file;
	private ProgressBar progress;
	private SeekBar seekBar;
	/**
	 * True while the user drags the seek bar, so position callbacks do not move the thumb under
	 * the finger.
	 */
	private boolean seeking;
	/**
	 * The single pending auto-hide timer; every path that schedules or cancels hiding cancels this
	 * one first.
	 */
	private Timer timer;
	private Animation animBottomShow, animBottomHide, animTopShow, animTopHide;
	/**
	 * Starts true because the layout shows both bars when it is first inflated.
	 */
	private boolean uiVisible=true;
	private PowerManager.WakeLock wakelock;

	private boolean fillScreen=false;
	/**
	 * Set once onPlayerReady has run; the buttons, the tap area and seek bar drags do nothing
	 * until then.
	 */
	private boolean ready=false;
	/**
	 * Video size in pixels from onPlayerReady; resize divides by these to get the video aspect
	 * ratio.
	 */
	private int width, height;
	/**
	 * Set just before this code changes the system UI flags itself, so the listener swallows the
	 * callback that change causes instead of treating it as the user revealing the bars.
	 */
	private boolean ignoreNextVisibilityChange=false;
	private boolean pausedByCall=false;
	private CallStateReceiver callStateReceiver=new CallStateReceiver();
	private TextureView texView;
	private ImageView thumb;
	private View actionBarView;
    /**
     * Whether the wrapper was last told to play; the play button, completion, replay and the call
     * listener all read or flip it.
     */
    private boolean playing;
    private int numLikes, numComments;
    private boolean isLiked=false;
	private boolean canLike=true;
	private View endMenu;
	/**
	 * Set by onPause after completion; replay then rebuilds the surface and player instead of just
	 * playing again.
	 */
	private boolean needRestartPlayer=false;
	private boolean completed=false;
	/**
	 * Last flags reported by the system UI visibility listener; resize shifts the texture only
	 * while this equals SYSTEM_UI_FLAG_VISIBLE.
	 */
	private int uiVisibility=View.SYSTEM_UI_FLAG_LOW_PROFILE;
	/**
	 * The first resize sizes the TextureView to the real screen and applies scale and shift
	 * without animation.
	 */
	private boolean firstResize=true;
	/**
	 * Index into the 240/360/480/720 arrays in startFile; sent as the quality in every stats
	 * request.
	 */
	private int curQuality=0;
	/**
	 * Counts onUpdatePlaybackPosition calls since start or replay, compared with half the duration
	 * to send the view stat once.
	 */
	private int playedTime=0;
	private boolean incViewSent=false;

	/**
	 * Start time for the startup-delay log in onPlayerReady; only the SurfaceView branch of
	 * initPlayer resets it.
	 */
	long t=System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fullscreen and the overlay action bar are set before setContentView, since window
		// features must be requested before content is added.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_black_transparent));
		setContentView(R.layout.video_player);
		findViewById(R.id.video_root).setBackgroundColor(0xff000000);
		// Looks up the platform's own action bar container id; 0 means none exists, so the
		// library's container is used, and this view is what the slide animations move.
		int abId=Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		if(abId==0)
			abId=R.id.abs__action_bar_container;
		actionBarView=findViewById(abId);

		// The thumbnail bytes from the intent are decoded into a full-screen image at child index
		// 0, shown until onPlayerReady removes it.
		if(getIntent().hasExtra("thumb")){
			thumb=new ImageView(this);
			Rect rect=new Rect();
			getWindow().getDecorView().getGlobalVisibleRect(rect);
			thumb.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			thumb.setScaleType(ScaleType.FIT_CENTER);
			thumb.setBackgroundColor(0xff000000);
			byte[] thumbData=getIntent().getByteArrayExtra("thumb");
			thumb.setImageBitmap(BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length));
			((ViewGroup)findViewById(R.id.video_root)).addView(thumb, 0);
			if(Build.VERSION.SDK_INT>=5){
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
		progress=(ProgressBar) findViewById(R.id.video_progress);
		seekBar=(SeekBar) findViewById(R.id.video_seekbar);
		file=getIntent().getParcelableExtra("file");

		// All four slides last 300 ms, matching the 300 ms delays in hideUI that make the bars
		// INVISIBLE after sliding out.
		animBottomHide=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		animBottomHide.setDuration(300);
		animTopHide=AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
		animTopHide.setDuration(300);
		animBottomShow=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		animBottomShow.setDuration(300);
		animTopShow=AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
		animTopShow.setDuration(300);
		
		seekBar.setOnSeekBarChangeListener(this);
		// Acts only once the player is ready. After completion it restarts through replay;
		// otherwise it toggles pause and play, swaps the icon, drops the end menu and re-arms
		// hiding for 5 s.
		findViewById(R.id.video_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(player!=null && ready){
					if(completed){
						replay();
					}else{
						hideUI(5000);
						if(endMenu!=null && endMenu.getParent()!=null){
							((ViewGroup)endMenu.getParent()).removeView(endMenu);
						}
						if(playing){
							player.pause();
							((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
						}else{
							player.play();
							((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
						}
						playing=!playing;
					}
				}
			}
		});
		// A tap on the video area toggles the bars, but only after the player is ready.
		findViewById(R.id.video_click).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(ready){
					if(uiVisible)
						hideUI();
					else
						showUI();
				}
			}
		});
		// Flips between fitting the whole video and filling the screen with cropping; resize
		// recomputes the scale for the new mode.
		findViewById(R.id.video_resize).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(ready){
					hideUI(5000);
					fillScreen=!fillScreen;
					((ImageView)findViewById(R.id.video_resize)).setImageResource(fillScreen ? R.drawable.ic_video_shrink : R.drawable.ic_video_expand);
					resize();
				}
			}
		});
		setTitle(file.title);
		((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));
		// With no URL of any kind, the bars are hidden and the full record is fetched by owner id,
		// video id and access key. On success the title, duration and seek range are redone,
		// playback starts and the bars stay shown with no auto-hide. On failure the network error
		// dialog appears.
		if(file.url240==null && file.url360==null && file.url480==null && file.url720==null && file.urlExternal==null){
			findViewById(R.id.video_bottombar).setVisibility(View.GONE);
			actionBarView.setVisibility(View.GONE);
			uiVisible=false;
			new VideoGetById(file.oid, file.vid, file.accessKey).setCallback(new VideoGetById.Callback(){
				@Override
				public void success(VideoFile video){
					file=video;
					setTitle(file.title);
					((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));
					seekBar.setMax(file.duration);
					startFile();
					showUI();
					cancelHideUI();
					loadExtInfo();
				}
				@Override
				public void fail(int ecode, String emsg){
					onError(-1);
				}
			}).exec(this);
		}else{
			loadExtInfo();
			startFile();
		}
		// The seek bar range is the duration in seconds, so its progress is always a position in
		// seconds.
		seekBar.setMax(file.duration);

		// Keeps the screen bright during playback; onDestroy releases it.
		wakelock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VkVideoPlayer");
		wakelock.acquire();

		Intent intent=new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL);
		// onDestroy sends ACTION_PLAY_IF_PAUSED on the same broadcast.
		intent.putExtra("action", AudioPlayerService.ACTION_PAUSE_IF_PLAYING);
		sendBroadcast(intent);
		if(Integer.parseInt(Build.VERSION.SDK)>=11){
			// The listener is attached in a posted runnable, so it is set after the root view has
			// been laid out.
			findViewById(R.id.video_root).post(new Runnable(){
				@Override
				public void run(){
                    findViewById(R.id.video_root).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
						@Override
						public void onSystemUiVisibilityChange(int visibility){
							uiVisibility=visibility;
							Log.i("vk", "onSystemUiVisibilityChange "+visibility);
							// From API 14 every visibility change resizes, because hiding
							// navigation changes the visible area that resize measures.
							if(Integer.parseInt(Build.VERSION.SDK)>=14){
								resize();
							}
							// One flagged change is consumed here; otherwise bars becoming fully
							// visible means the user brought them back, so the controls are shown
							// too.
							if(ignoreNextVisibilityChange){
								ignoreNextVisibilityChange=false;
							}else if(visibility==View.SYSTEM_UI_FLAG_VISIBLE){
								showUI();
							}
						}
					});
				}
			});
		}
		TelephonyManager telManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Pauses and resumes playback around phone calls; onDestroy unregisters it with
		// LISTEN_NONE.
		telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		// The end menu is inflated once here and attached to the root only when playback
		// completes.
		endMenu=View.inflate(this, R.layout.video_end_menu, null);
		endMenu.findViewById(R.id.vbtn_replay).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				replay();
			}
		});

		((TextView)findViewById(R.id.video_time1)).setTypeface(Global.getRobotoLightItalic());
		((TextView)findViewById(R.id.video_time2)).setTypeface(Global.getRobotoLightItalic());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Restarts after completion. It removes the thumbnail and end menu, rewinds to 0 when the bar
	 * sits at its maximum, and marks playing with a fresh view count.
	 */
	private void replay(){
		completed=false;
		if(thumb!=null && thumb.getParent()!=null)
			((ViewGroup)thumb.getParent()).removeView(thumb);
		if(player!=null && ready){
			hideUI(5000);
			if(seekBar.getProgress()==seekBar.getMax()){
				seekBar.setProgress(0);
				player.seek(0);
			}
			if(endMenu!=null && endMenu.getParent()!=null){
				((ViewGroup)endMenu.getParent()).removeView(endMenu);
			}
			// After a pause while completed, a hardware-accelerated player is rebuilt. A new black
			// SurfaceView goes in at child index 1, and a new wrapper is made on the same data
			// source. That player reports its start through onPlayerReady, so only the plain path
			// below sends the start stat here.
			if(needRestartPlayer && player.isHardwareAccelerated()){
				if(surface!=null){
					((ViewGroup)surface.getParent()).removeView(surface);
					surface=new SurfaceView(this);
					surface.setBackgroundColor(0xff000000);
					surface.setZOrderMediaOverlay(true);
					((ViewGroup)findViewById(R.id.video_root)).addView(surface, 1);
					player.stopAndRelease();
					String ds=player.getDataSource();
					player=new PlayerWrapper(this, surface.getHolder());
					player.setListener(this);
					player.init(ds);
				}
			}else{
				new VideoReportStats(file.oid, file.vid, curQuality, true).exec();
			}
			needRestartPlayer=false;
			player.play();
			((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
			playing=true;
			incViewSent=false;
			playedTime=0;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches like count, liked state, comment count and owner name and photo, and stores them in
	 * fields and on the file; a failure leaves them unchanged.
	 */
	private void loadExtInfo(){
		new VideoGetInfo(file).setCallback(new VideoGetInfo.Callback(){
			@Override
			public void success(int _numLikes, boolean _isLiked, int _numComments, String aName, String aPhoto){
				Log.d("vk", aName+" "+aPhoto);
				file.ownerName=aName;
				file.ownerPhoto=aPhoto;
				numLikes=_numLikes;
				numComments=_numComments;
				isLiked=_isLiked;
			}
			@Override
			public void fail(int ecode, String emsg){
			}
		}).exec();
	}

	private void startFile(){
		// Without a direct stream, a youtube.com link opens an app through openYoutubeApp. No
		// external link closes the activity, and any other link opens a viewer. In both launch
		// cases onActivityResult closes this activity when it returns.
		if(file.url240==null && file.url360==null && file.url480==null && file.url720==null){
			if(file.urlExternal!=null && file.urlExternal.startsWith("http://www.youtube.com/")){
				openYoutubeApp(file.urlExternal);
			}else if(file.urlExternal==null){
				finish();
			}else{
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(file.urlExternal));
				startActivityForResult(intent, 100500);
			}
		}else if(Integer.parseInt(Build.VERSION.SDK)<5){
			onError(0);
		}else{
			// Only the qualities the file has are offered; an item maps back to its quality index.
			String[] qualities={"240", "360", "480", "720 (HD)"};
			// Example: only url360 and url720 set gives have=[1,3] and items ["360","720 (HD)"];
			// picking the second item sets curQuality to 3 and plays url720.
			final String[] urls={file.url240, file.url360, file.url480, file.url720};
			final ArrayList<Integer> have=new ArrayList<Integer>();
			ArrayList<String> items=new ArrayList<String>();
			for(int i=0;i<urls.length;i++){
				if(urls[i]!=null){
					have.add(i);
					items.add(qualities[i]);
				}
			}
			// Below API 8, or with only one quality, the lowest one is played with no dialog.
			if(have.size()>1 && Integer.parseInt(Build.VERSION.SDK)>=8){
				new VKAlertDialog.Builder(this).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// The quality index is what the stats requests report as quality.
						curQuality=have.get(which);
						initPlayer(urls[curQuality]);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						// Cancelling the quality dialog closes the player, since nothing has
						// started.
						finish();
					}
				}).setTitle(R.string.video_select_quality).show();
			}else{
				curQuality=have.get(0);
				initPlayer(urls[curQuality]);
			}
		}
	}

	public void initPlayer(String url){
		// A TextureView is used from API 16 for non-.flv URLs unless the forceVideoSurface
		// preference is on; otherwise a SurfaceView is used. Either view goes in at child index 0,
		// behind the controls.
		if(Build.VERSION.SDK_INT>=16 && !url.endsWith(".flv") && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("forceVideoSurface", false)){
			texView=new TextureView(this);
			texView.setScaleX(1.000001f);
			((ViewGroup)findViewById(R.id.video_root)).addView(texView, 0);
			player=new PlayerWrapper(this, texView);
			player.init(url);
			player.setListener(this);
		}else{
			t=System.currentTimeMillis();
			surface=new SurfaceView(this);
			surface.setZOrderMediaOverlay(true);
			((ViewGroup)findViewById(R.id.video_root)).addView(surface, 0);
			// From API 11, for non-.flv URLs, a second surface painted black on create and on
			// every size change is inserted at index 0, below the video surface.
			if(Build.VERSION.SDK_INT>=11 && !url.endsWith(".flv")){
				// Black background surface behind the video surface
				SurfaceView bg=new SurfaceView(this);
				bg.getHolder().addCallback(new SurfaceHolder.Callback(){
					@Override
					public void surfaceDestroyed(SurfaceHolder holder){
					}
					@Override
					public void surfaceCreated(SurfaceHolder holder){
						Canvas c=holder.lockCanvas();
						Paint paint=new Paint();
						paint.setColor(0xff000000);
						c.drawRect(new Rect(0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels), paint);
						holder.unlockCanvasAndPost(c);
					}
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
						Canvas c=holder.lockCanvas();
						Paint paint=new Paint();
						paint.setColor(0xff000000);
						c.drawRect(new Rect(0, 0, width, height), paint);
						holder.unlockCanvasAndPost(c);
					}
				});
				((ViewGroup)findViewById(R.id.video_root)).addView(bg, 0);
			}
			// The listener is set after init, so the wrapper's callbacks reach this activity.
			player=new PlayerWrapper(this, surface.getHolder());
			player.init(url);
			player.setListener(this);
		}
	}

	@Override
	public void onPlayerReady(int videoWidth, int videoHeight){
		// Size is stored on the wrapper's calling thread before the UI work is posted, and ready
		// is set right after posting, so resize in the runnable reads these values.
		width=videoWidth;
		height=videoHeight;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(thumb!=null){
					if(thumb.getParent()!=null)
						((ViewGroup)thumb.getParent()).removeView(thumb);
				}
				Log.i("vk", "VIDEO SIZE = "+width+"x"+height);

				// resize runs before play so the first frame already has its final scale.
				resize();
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
				player.play();
				Log.i("vk", "t = "+(System.currentTimeMillis()-t));
				new VideoReportStats(file.oid, file.vid, curQuality, true).exec();
				((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);

				// showUI arms a 5 s hide, and the 3 s call right after replaces that timer, so the
				// bars first hide after 3 s.
				showUI();
				hideUI(3000);
				playing=true;
			}
		});
		ready=true;
	}

	@SuppressWarnings("deprecation")
	public void resize(){
		// TextureView path: the view covers the real screen and is scaled per axis. Real size
		// comes from getRealSize on API 17 and above, otherwise from getRawWidth/getRawHeight by
		// reflection, falling back to the visible size if that lookup throws.
		if(texView!=null){
			int visibleW=getResources().getDisplayMetrics().widthPixels;
			int visibleH=getResources().getDisplayMetrics().heightPixels;
			int realScrW, realScrH;
			if(Build.VERSION.SDK_INT>=17){
				Point size=new Point();
				WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
				wm.getDefaultDisplay().getRealSize(size);
				realScrW=size.x;
				realScrH=size.y;
			}else{
				try{
					WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
					Method mGetRawW=Display.class.getMethod("getRawWidth");
					Method mGetRawH=Display.class.getMethod("getRawHeight");
					realScrW=(Integer)mGetRawW.invoke(wm.getDefaultDisplay());
					realScrH=(Integer)mGetRawH.invoke(wm.getDefaultDisplay());
				}catch(Exception e){
					realScrW=visibleW;
					realScrH=visibleH;
				}
			}
			if(firstResize){
				texView.setLayoutParams(new FrameLayout.LayoutParams(realScrW, realScrH));
			}
			float sratio=(float)visibleW / visibleH;
			float vratio=(float)width / height;
			float scaleX, scaleY;
			float transX=0, transY=0;
			// In fit mode a video at least as wide as the screen ratio spans the width; in fill
			// mode one at most as wide does. Example, fit, 1280x720 screen, 640x480 video: 1.33 <
			// 1.78 takes the else branch, k=1.5, w=960, scaleX=0.75, scaleY=1. In fill mode the
			// first branch gives k=2, h=960, scaleY=1.33, which crops top and bottom.
			if(fillScreen ? !(vratio>sratio) : !(vratio<sratio)){
				float k=(float)realScrW/width;
				float h=height*k;
				scaleY=h/realScrH;
				scaleX=1;
			}else{
				float k=(float)realScrH/height;
				float w=width*k;
				scaleY=1;
				scaleX=w/realScrW;
			}
			// With system bars showing, or on the first pass when real and visible sizes differ,
			// the view is shifted by half the difference to centre it on the visible area, e.g.
			// real 1280x800 and visible 1280x736 give transY=-32.
			if(uiVisibility==View.SYSTEM_UI_FLAG_VISIBLE || (firstResize && (realScrW!=visibleW || realScrH!=visibleH))){
				transX=-(realScrW-visibleW)/2;
				transY=-(realScrH-visibleH)/2;
			}
			Log.i("vk", "Video scale: "+scaleX+", "+scaleY);
			if(firstResize){
				texView.setTranslationX(transX);
				texView.setTranslationY(transY);
				texView.setScaleX(scaleX);
				texView.setScaleY(scaleY);
				firstResize=false;
			}else{
				// Later passes animate scale over 300 ms, and animate translation either to the
				// new shift or back to 0 when the shift is gone.
				ObjectAnimator animX=ObjectAnimator.ofFloat(texView, "scaleX", scaleX);
				ObjectAnimator animY=ObjectAnimator.ofFloat(texView, "scaleY", scaleY);
				AnimatorSet set=new AnimatorSet();
				AnimatorSet.Builder bldr=set.play(animX).with(animY);
				if(transX!=0){
					ObjectAnimator animTX=ObjectAnimator.ofFloat(texView, "translationX", transX);
					bldr.with(animTX);
				}
				if(texView.getTranslationX()!=0 && transX==0){
					ObjectAnimator animTX=ObjectAnimator.ofFloat(texView, "translationX", 0);
					bldr.with(animTX);
				}
				if(transY!=0){
					ObjectAnimator animTY=ObjectAnimator.ofFloat(texView, "translationY", transY);
					bldr.with(animTY);
				}
				if(texView.getTranslationY()!=0 && transY==0){
					ObjectAnimator animTY=ObjectAnimator.ofFloat(texView, "translationY", 0);
					bldr.with(animTY);
				}
				set.setDuration(300);
				set.setInterpolator(new DecelerateInterpolator());
				set.start();
			}
		}
		// SurfaceView path: the surface is resized instead of scaled, centred in the root. E.g. a
		// 1280x720 root with a 640x480 video in fit mode gives 960x720.
		if(surface!=null){
			int scrW=findViewById(R.id.video_root).getWidth();
			int scrH=findViewById(R.id.video_root).getHeight();
			float sratio=(float)scrW / scrH;
			float vratio=(float)width / height;
			if(fillScreen ? !(vratio>sratio) : !(vratio<sratio)){
				float k=(float)scrW/width;
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(scrW, (int)(height*k));
				lp.gravity=Gravity.CENTER;
				surface.setLayoutParams(lp);
			}else{
				float k=(float)scrH/height;
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)(width*k), scrH);
				lp.gravity=Gravity.CENTER;
				surface.setLayoutParams(lp);
			}
		}
	}

	@Override
	public void onUpdatePlaybackPosition(final int sec){
		// Once the call count reaches half the duration (integer division, 125 gives 62), one
		// non-start stats request is sent until replay resets the flag.
		playedTime++;
		if(playedTime>=file.duration/2 && !incViewSent){
			incViewSent=true;
			new VideoReportStats(file.oid, file.vid, curQuality, false).exec();
		}
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Skipped while dragging so the user's chosen position is not overwritten before
				// onStopTrackingTouch seeks to it.
				if(!seeking)
					seekBar.setProgress(sec);
				((TextView)findViewById(R.id.video_time1)).setText(String.format("%d:%02d", sec/60, sec%60));
			}
		});
	}

	private void openYoutubeApp(String url){
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// If an activity from the com.google.android.youtube package can handle the link, the
		// intent is pinned to it; otherwise the system resolves it as usual.
		List<ResolveInfo> info=getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo ri:info){
			if(ri.activityInfo.packageName.equals("com.google.android.youtube")){
				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				break;
			}
		}
		startActivityForResult(intent, 100500);
		if(Build.VERSION.SDK_INT>=5){
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		finish();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The background audio player gets the resume request, and the call listener is removed,
		// after the wake lock and player are released.
		wakelock.release();
		if(player!=null)
			player.stopAndRelease();
		Intent intent=new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL);
		intent.putExtra("action", AudioPlayerService.ACTION_PLAY_IF_PAUSED);
		sendBroadcast(intent);
		// Terminate the player's own process (android:process in the manifest) shortly after it is
		// destroyed; never the app's, where it would end everything else too.
		if(Build.VERSION.SDK_INT<28 || !getPackageName().equals(Application.getProcessName())){
			Timer timer=new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run(){
					System.exit(0);
				}
			}, 200);
		}
		TelephonyManager telManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
		// Dragging cancels auto-hide so the bars stay while seeking.
		if(ready){
			seeking=true;
			cancelHideUI();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
		if(ready){
			seeking=false;
			// Progress is in seconds, so it is passed straight to seek, and hiding is re-armed for
			// 5 s.
			player.seek(seekBar.getProgress());
			hideUI(5000);
		}
	}
	
	@Override
	public void onPlaybackCompleted(){
		// completed makes the play button and replay restart from the end menu, and makes onPause
		// request a player rebuild.
		playing=false;
		completed=true;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
				showUI();
				cancelHideUI();
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity=Gravity.CENTER;
				endMenu.setLayoutParams(lp);
				// The thumbnail is put back at child index 2, over the video, and the end menu is
				// added last so it sits on top, faded in over 350 ms.
				if(thumb!=null){
					if(thumb.getParent()!=null){
						((ViewGroup)thumb.getParent()).removeView(thumb);
					}
					((ViewGroup)findViewById(R.id.video_root)).addView(thumb, 2);
				}
				((ViewGroup)findViewById(R.id.video_root)).addView(endMenu);
				AlphaAnimation aa=new AlphaAnimation(0, 1);
				aa.setDuration(350);
				endMenu.startAnimation(aa);
			}
		});
	}

	@Override
	public void onError(final int errCode){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				int stringR=-1;
				// -1 is a network failure, 0 an unsupported OS and 1 a decode failure; other codes
				// show nothing. OK and cancel both close the activity.
				switch(errCode){
					case -1:
						stringR=R.string.video_err_network;
						break;
					case 0:
						stringR=R.string.video_err_os;
						break;
					case 1:
						stringR=R.string.video_err_decode;
						break;
				}
				if(stringR!=-1)
					new VKAlertDialog.Builder(NewVideoPlayerActivity.this).setTitle(R.string.error).setMessage(stringR).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog){
							finish();
						}
					}).show();
			}
		});
	}
	
	@Override
	public void onUpdateBuffered(final int percent){
		// Buffer percent becomes seconds on the seek bar's secondary progress, e.g. 50% of a 200 s
		// video gives 100.
		seekBar.setSecondaryProgress((int)(percent/100f*file.duration));
	}
	
	/**
	 * Immediate hide: cancels any pending timer, slides both bars out and makes them INVISIBLE
	 * once the 300 ms slide ends.
	 */
	private void hideUI(){
		if(timer!=null)
			timer.cancel();
		timer=null;
		if(uiVisible){
			uiVisible=false;
			findViewById(R.id.video_bottombar).startAnimation(animBottomHide);
			if(actionBarView!=null)
				actionBarView.startAnimation(animTopHide);
			else
				getSupportActionBar().hide();
			
			findViewById(R.id.video_root).postDelayed(new Runnable(){
				@Override
				public void run(){
					findViewById(R.id.video_bottombar).setVisibility(View.INVISIBLE);
					if(actionBarView!=null)
						actionBarView.setVisibility(View.INVISIBLE);
				}
			}, 300);
			// From API 14 navigation is hidden after the slide, with the ignore flag set first so
			// that change does not reopen the bars. Then resize runs for the larger area. API 11
			// to 13 only dims to low profile. The reflective calls swallow any exception.
			if(Integer.parseInt(Build.VERSION.SDK)>=14){
				findViewById(R.id.video_root).postDelayed(new Runnable(){
					@Override
					public void run(){
						ignoreNextVisibilityChange=true;
						try{
							View.class.getMethod("setSystemUiVisibility", Integer.TYPE).invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}catch(Exception x){}
						resize();
					}
				}, 300);
			}else if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=false;
				try{
					View.class.getMethod("setSystemUiVisibility", Integer.TYPE).invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}catch(Exception x){}
			}
		}
	}
	
	/**
	 * Replaces any pending timer with one that hides after delay milliseconds; TimerTask runs on a
	 * timer thread, so it hops to the UI thread.
	 */
	private void hideUI(int delay){
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						hideUI();
					}
				});
			}
		}, delay);
	}
	
	private void cancelHideUI(){
		if(timer!=null)
			timer.cancel();
		timer=null;
	}
	
	/**
	 * Does nothing if already shown. The bars are made visible before sliding in, and system UI is
	 * set visible with the ignore flag so the listener does not call back here. Every show arms a
	 * 5 s auto-hide.
	 */
	private void showUI(){
		if(!uiVisible){
			uiVisible=true;
			findViewById(R.id.video_bottombar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_bottombar).startAnimation(animBottomShow);
			if(actionBarView!=null){
				actionBarView.setVisibility(View.VISIBLE);
				actionBarView.startAnimation(animTopShow);
			}else
				getSupportActionBar().show();
			if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=true;
				try{
					View.class.getMethod("setSystemUiVisibility", Integer.TYPE).invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_VISIBLE);
				}catch(Exception x){}
			}
			hideUI(5000);
		}
	}
	
	@Override
	public boolean onKeyDown(int code, KeyEvent ev){
		// Centre or space shows the bars and toggles play like the button, and the key is
		// consumed.
		if(code==KeyEvent.KEYCODE_DPAD_CENTER || code==KeyEvent.KEYCODE_SPACE){
			showUI();
			findViewById(R.id.video_btn).performClick();
			return true;
		}else if(code==KeyEvent.KEYCODE_DPAD_RIGHT){
			cancelHideUI();
			showUI();
			if(player!=null)
				player.seek(Math.min(seekBar.getProgress()+5, seekBar.getMax()));
			seekBar.setProgress(Math.min(seekBar.getProgress()+5, seekBar.getMax()));
		}else if(code==KeyEvent.KEYCODE_DPAD_LEFT){
			cancelHideUI();
			showUI();
			if(player!=null)
				player.seek(Math.max(seekBar.getProgress()-5, 0));
			seekBar.setProgress(Math.max(seekBar.getProgress()-5, 0));
		}
		return super.onKeyDown(code, ev);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Only a pause after completion marks the player for rebuilding on the next replay.
		if(completed)
			needRestartPlayer=true;
	}
	
	@Override
	public void onEndOfBuffer(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				findViewById(R.id.video_progress_wrap).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onPlaybackResumed(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
			}
		});
	}

	private class CallStateReceiver extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			Log.i("vk", "call state is "+state+"; "+playing);
			// Any non-idle call state while playing pauses once, but playing stays true, so the
			// idle state that follows can resume.
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE && playing){
				pausedByCall=true;
				player.pause();
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				// Not when the user paused during the call.
				if(playing)
					player.play();
			}
		}
	}
}
