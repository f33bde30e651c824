/*
 * Shows a vertical audio player panel that inflates the player layout and forwards play/pause,
 * next, previous, seek, repeat, shuffle and broadcast actions to the shared AudioPlayerService
 * instance, doing nothing when that instance is null. register() hands the view to the service,
 * and the public setters such as setPlaying, setProgress, setBuffered and enableBroadcast are the
 * entry points for playback state. displayInfo stores the current file and starts a cover refresh
 * and a lyrics load; their async callbacks check the current file again, so late answers for an
 * earlier track are dropped. canUpdateProgress is shared between the seek bar listener and
 * setProgress so that a drag isn't overwritten.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvitix.androidnmw5.api.AudioGetLyrics;
import com.syvitix.androidnmw5.api.Group;
import com.syvitix.androidnmw5.cache.AlbumArtRetriever;
import com.syvitix.androidnmw5.cache.AudioCache;
import com.syvitix.androidnmw5.data.Groups;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class AudioPlayerView extends LinearLayout {

	/**
	 * Hidden after the current track has been added to the user's audio.
	 */
	ImageView addBtn;
	AudioFile file;
	/**
	 * False while the user drags the seek bar, so setProgress leaves the bar and time label alone
	 * until the drag ends and the seek is sent.
	 */
	boolean canUpdateProgress=true;
	private View aview;
	private Drawable oldBg;
	/**
	 * Owner and audio IDs whose cover was last requested; updateCover skips the reload while they
	 * match the current file.
	 */
	private int coverOid, coverAid;
	public boolean isRegistered=false;
	
	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AudioPlayerView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Replaces any children with a freshly inflated layout and wires each control to the service;
	 * repeat and shuffle start in the service's state only if it exists now.
	 */
	public void init(){
		setOrientation(LinearLayout.VERTICAL);
		removeAllViews();
		aview=inflate(getContext(), R.layout.audio_player, null);
		aview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aview);
		findViewById(R.id.aplayer_play).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if(AudioPlayerService.sharedInstance!=null){
					// Remote control registration follows the new state, so it must be decided
					// before the toggle flips isPlaying: it is dropped when pausing and taken when
					// starting.
					if(AudioPlayerService.sharedInstance.isPlaying())
						AudioPlayerService.sharedInstance.unregisterRemoteControl();
					else
						AudioPlayerService.sharedInstance.registerRemoteControl();
					AudioPlayerService.sharedInstance.togglePlayPause();
				}
			}
		});
		findViewById(R.id.aplayer_next).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.nextTrack();
			}
		});
		findViewById(R.id.aplayer_prev).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.prevTrack();
			}
		});
		((SeekBar)findViewById(R.id.aplayer_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				// Stops service progress updates from fighting the drag.
				canUpdateProgress=false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar){
				// Sends one seek when the finger lifts rather than one per move, then lets service
				// updates move the bar again.
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.seek(seekBar.getProgress());
				canUpdateProgress=true;
			}
		});
		((TextView) findViewById(R.id.aplayer_artist)).setText("");
		((TextView) findViewById(R.id.aplayer_title)).setText("");
		if(AudioPlayerService.sharedInstance!=null){
			findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
			findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
		}
		findViewById(R.id.aplayer_repeat).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				if(AudioPlayerService.sharedInstance!=null){
					// Reads the flag back after setting it so the button shows the service's
					// actual state.
					AudioPlayerService.sharedInstance.setLoop(!AudioPlayerService.sharedInstance.isLoop());
					findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
				}
			}
		});
		findViewById(R.id.aplayer_shuffle).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				if(AudioPlayerService.sharedInstance!=null){
					AudioPlayerService.sharedInstance.setRandom(!AudioPlayerService.sharedInstance.isRandom());
					findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
				}
			}
		});
		findViewById(R.id.aplayer_broadcast).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				if(AudioPlayerService.sharedInstance!=null){
					showBroadcastDialog();
				}
			}
		});
		// The icons are static, so they are loaded once and shared by every instance.
		if(playIcon==null){
			playIcon=getResources().getDrawable(R.drawable.ic_aplayer_play);
			pauseIcon=getResources().getDrawable(R.drawable.ic_aplayer_pause);
		}
		((TextView) findViewById(R.id.aplayer_artist)).setTypeface(Global.getRobotoLight());
		((TextView) findViewById(R.id.aplayer_title)).setTypeface(Global.getRobotoLight());
		((TextView) findViewById(R.id.aplayer_artist)).setSelected(true);
		((TextView) findViewById(R.id.aplayer_title)).setSelected(true);
		((TextView) findViewById(R.id.aplayer_time)).setTypeface(Global.getRobotoLightItalic());
		((TextView) findViewById(R.id.aplayer_duration)).setTypeface(Global.getRobotoLightItalic());
		// Makes the next updateCover miss its cache check and load a cover for any file whose IDs
		// aren't both 0.
		coverOid=coverAid=0;
	}
	
	/**
	 * Returns false and leaves isRegistered unchanged when no service instance exists yet.
	 */
	public boolean register(){
		boolean ok=true;
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.registerPlayerView(this);
			isRegistered=true;
		}else{
			ok=false;
		}
		return ok;
	}

	public void unregister(){
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.unregisterPlayerView(this);
			isRegistered=false;
		}
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event){
		return true;
	}
	
	/**
	 * Does nothing without a file. On success the track is now a copy owned by Global.uid with the
	 * ID from the response, so the file and the service's current IDs switch to that copy.
	 */
	public void addCurrentFile(){
		if(file!=null){
			new APIRequest("audio.add")
				.param("aid", file.aid)
				.param("oid", file.oid)
				.handler(new APIRequest.APIHandler(){
					@Override
					public void success(JSONObject r){
						Toast.makeText(getContext(), R.string.audio_added, Toast.LENGTH_SHORT).show();
						try{
							file.oid=Global.uid;
							file.aid=r.getInt("response");
							AudioPlayerService.sharedInstance.setCurrentFileIDs(file.oid, file.aid);
							addBtn.setVisibility(View.GONE);
						}catch(Exception x){
							Log.w("vk", x);
						}
					}
					@Override
					public void fail(int ecode, String emsg){
						Toast.makeText(getContext(), R.string.audio_add_error, Toast.LENGTH_SHORT).show();
					}
				})
				.exec(this);
		}
	}
	
	/**
	 * Duration is in seconds, e.g. 245 is shown as 4:05.
	 */
	public void displayInfo(AudioFile f){
		file=f;
		((TextView) findViewById(R.id.aplayer_artist)).setText(f.artist);
		((TextView) findViewById(R.id.aplayer_title)).setText(f.title);
		((TextView) findViewById(R.id.aplayer_duration)).setText(String.format("%d:%02d", f.duration/60, f.duration%60));
		updateCover();
		updateLyrics();
	}
	
	/**
	 * Clearing the cached IDs makes updateCover reload even for the same track.
	 */
	public void forceUpdateCover(){
		coverAid=coverOid=0;
		updateCover();
	}
	
	/**
	 * Builds parallel lists: row 0 is the user's page with ID Global.uid, then each admined group
	 * in order with ID -g.id (group 15 is stored as -15). The checked flags start from the
	 * service's current targets.
	 */
	private void showBroadcastDialog(){
		final ArrayList<Group> grps=new ArrayList<Group>();
		Groups.getAdminedGroups(grps);
		final ArrayList<String> items=new ArrayList<String>();
		final ArrayList<Integer> ids=new ArrayList<Integer>();
		ArrayList<Integer> targets=AudioPlayerService.sharedInstance.getBroadcastTargets();
		items.add(getResources().getString(R.string.my_page));
		for(Group g:grps){
			items.add(g.name);
		}
		final boolean[] checked=new boolean[items.size()];
		checked[0]=targets.contains(Global.uid);
		ids.add(Global.uid);
		int i=1;
		for(Group g:grps){
			checked[i]=targets.contains(-g.id);
			ids.add(-g.id);
			i++;
		}
		new VKAlertDialog.Builder(getContext())
			.setTitle(R.string.audio_broadcast)
			.setMultiChoiceItems(items.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked){
					checked[which]=isChecked;
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// Collects the IDs of checked rows in list order; the button is deselected
					// when nothing is checked.
					ArrayList<Integer> newTargets=new ArrayList<Integer>();
					for(int i=0;i<checked.length;i++){
						if(checked[i]){
							newTargets.add(ids.get(i));
						}
					}
					if(AudioPlayerService.sharedInstance!=null)
						AudioPlayerService.sharedInstance.setBroadcast(newTargets);
					findViewById(R.id.aplayer_broadcast).setSelected(newTargets.size()>0);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
	
	/**
	 * Returns early without a file or when its cover was already requested. A ColorDrawable in the
	 * cover view starts the new cover right away; otherwise the old cover fades out over 200 ms
	 * before it.
	 */
	public void updateCover(){
		if(file==null || (coverAid==file.aid && coverOid==file.oid))
			return;
		coverAid=file.aid;
		coverOid=file.oid;
		if(((ImageView)findViewById(R.id.audio_player_cover)).getDrawable() instanceof ColorDrawable)
			doUpdateCover();
		else{
			AlphaAnimation aa=new AlphaAnimation(1f, 0f);
			aa.setDuration(200);
			aa.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation){}
				@Override
				public void onAnimationRepeat(Animation animation){}
				@Override
				public void onAnimationEnd(Animation animation){
					doUpdateCover();
				}
			});
			findViewById(R.id.audio_player_cover).startAnimation(aa);
		}
	}

	/**
	 * Fades the cover view in, requests the image with third argument 0 for the cover, and only
	 * once that arrives for the still-current track requests the one with argument 2 for the panel
	 * background.
	 */
	private void doUpdateCover(){
		AlphaAnimation aa=new AlphaAnimation(0f, 1f);
		aa.setDuration(200);
		findViewById(R.id.audio_player_cover).startAnimation(aa);
		AlbumArtRetriever.getCoverImage(file.aid, file.oid, 0, new AlbumArtRetriever.ImageLoadCallback(){
			@Override
			public void onImageLoaded(final Bitmap bmp, int oid, int aid){
				// Drops the image if another track became current while it loaded.
				if(file.aid!=aid || file.oid!=oid)
					return;
				// View.post moves the image change onto the UI thread.
				post(new Runnable(){
					@Override
					public void run(){
						((ImageView)findViewById(R.id.audio_player_cover)).setImageBitmap(bmp);
					}
				});
				AlbumArtRetriever.getCoverImage(file.aid, file.oid, 2, new AlbumArtRetriever.ImageLoadCallback(){
					@Override
					public void onImageLoaded(final Bitmap bmp, int oid, int aid){
						if(file.aid!=aid || file.oid!=oid)
							return;
						post(new Runnable(){
							@Override
							public void run(){
								// The old background is kept so CoverBgDrawable can fade from it.
								Drawable bg=aview.getBackground();
								CoverBgDrawable bd=new CoverBgDrawable(bmp);
								aview.setBackgroundDrawable(bd);
								bd.fadeIn(bg);
							}
						});
					}
					@Override
					public void notAvailable(int oid, int aid) {}
				});
			}
			@Override
			public void notAvailable(int oid, int aid){
				// Falls back to the placeholder cover and the default panel background.
				post(new Runnable(){
					@Override
					public void run(){
						((ImageView)findViewById(R.id.audio_player_cover)).setImageResource(R.drawable.aplayer_cover_placeholder);
						aview.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_audio_player));
					}
				});
			}
		});
	}
	
	/**
	 * Requires file to be set. Scrolls back to the cover and disables scrolling; scrolling is
	 * re-enabled only once lyrics text is set, which is what haveLyrics reports. The options menu
	 * is rebuilt after text is set so it can reflect that.
	 */
	public void updateLyrics(){
		((ScrollView)findViewById(R.id.audio_player_cover_scroll)).scrollTo(0, 0);
		findViewById(R.id.audio_player_cover_scroll).setEnabled(false);
		if(file.lyricsID>0){
			String l=AudioCache.getLyrics(file.oid, file.aid);
			if(l!=null){
				((TextView)findViewById(R.id.audio_player_lyrics)).setText(l);
				findViewById(R.id.audio_player_cover_scroll).setEnabled(true);
				((SherlockFragmentActivity)getContext()).invalidateOptionsMenu();
			}else{
				// Identity, not IDs, is compared in the callback, so a new AudioFile object for
				// the same track still drops the answer.
				final AudioFile lyricsFile=file;
				new AudioGetLyrics(file.lyricsID).setCallback(new AudioGetLyrics.Callback(){
					@Override
					public void success(String text){
						// Dropped when another track is shown by the time the answer comes.
						if(lyricsFile!=file)
							return;
						((TextView)findViewById(R.id.audio_player_lyrics)).setText(text);
						findViewById(R.id.audio_player_cover_scroll).setEnabled(true);
						AudioCache.saveLyrics(file.oid, file.aid, text);
						((SherlockFragmentActivity)getContext()).invalidateOptionsMenu();
					}
					@Override
					public void fail(int ecode, String emsg){}
				}).exec(this);
			}
		}
	}
	
	/**
	 * True only after updateLyrics has put lyrics text in place for the current track.
	 */
	public boolean haveLyrics(){
		return findViewById(R.id.audio_player_cover_scroll).isEnabled();
	}
	
	/**
	 * Lyrics start at half the scroll view's height; with a height of 800 it scrolls to 400 unless
	 * already at or past it.
	 */
	public void showLyrics(){
		ScrollView sv=(ScrollView)findViewById(R.id.audio_player_cover_scroll);
		if(sv.getScrollY()<sv.getHeight()/2)
			sv.smoothScrollTo(0, sv.getHeight()/2);
	}
	
	/**
	 * Posted so it can be called from any thread; only the button's selected state changes, not
	 * the service.
	 */
	public void enableBroadcast(final boolean enable){
		Log.d("vk", "enable broadcast "+enable);
		post(new Runnable(){
			@Override
			public void run(){
				Log.d("vk", "HERE enable broadcast "+enable);
				findViewById(R.id.aplayer_broadcast).setSelected(enable);
			}
		});
	}
	
	/**
	 * Repeat, shuffle and broadcast stay enabled.
	 */
	public void enableControlButtons(boolean enable){
		findViewById(R.id.aplayer_play).setEnabled(enable);
		findViewById(R.id.aplayer_next).setEnabled(enable);
		findViewById(R.id.aplayer_prev).setEnabled(enable);
	}
	
	/**
	 * Requires the context to be a SherlockFragmentActivity.
	 */
	public void setNumber(int current, int total){
		((SherlockFragmentActivity)getContext()).getSupportActionBar().setSubtitle(getResources().getString(R.string.player_num, current, total));
	}
	
	private static Drawable playIcon, pauseIcon;
	
	/**
	 * Shows the pause icon while playing and the play icon otherwise.
	 */
	public void setPlaying(boolean playing){
		((ImageView)findViewById(R.id.aplayer_play)).setImageDrawable(playing ? pauseIcon : playIcon);
	}
	
	/**
	 * Ignored while the user drags the seek bar.
	 */
	public void setProgress(int progr, String sDuration){
		if(canUpdateProgress){
			((SeekBar)findViewById(R.id.aplayer_progress)).setProgress(progr);
			((TextView)findViewById(R.id.aplayer_time)).setText(sDuration);
		}
	}
	
	/**
	 * Buffered amount is shown as the bar's secondary progress.
	 */
	public void setBuffered(int progr){
		((SeekBar)findViewById(R.id.aplayer_progress)).setSecondaryProgress(progr);
	}
}
