/*
 * Shows a user's audio tracks in a list, with action-bar navigation between all tracks,
 * recommendations, saved tracks and playlists, and a search view that mixes an instant local
 * filter with a delayed remote search. Tapping a row either returns the track to the calling
 * activity (select mode) or hands a playlist to AudioPlayerService. A bottom player bar mirrors
 * the service's current track. A broadcast receiver registered in onCreate keeps the bar, the row
 * icons and the track list in step with service events. The lists audios, displayList,
 * localSearchResults and searchResults feed AudioListAdapter, and the searching flag decides which
 * of them it reads. Each network load cancels the request held in currentRequest before starting
 * its own.
 */
package com.syvitix.androidnmw5.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioFile;
import com.syvitix.androidnmw5.AudioPlayerService;
import com.syvitix.androidnmw5.AudioPlaylist;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Navigate;
import com.syvitix.androidnmw5.NetworkStateReceiver;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.AudioGet;
import com.syvitix.androidnmw5.api.AudioGetAlbums;
import com.syvitix.androidnmw5.api.AudioGetRecommendations;
import com.syvitix.androidnmw5.api.AudioSearch;
import com.syvitix.androidnmw5.cache.AlbumArtRetriever;
import com.syvitix.androidnmw5.cache.AudioCache;
import com.syvitix.androidnmw5.ui.MultiSectionAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AudioListFragment extends BaseListFragment {
	/**
	 * Created in onAttach; it reads the fragment's lists directly, so every change to them must be
	 * followed by notifyDataSetChanged.
	 */
	private AudioListAdapter adapter;
	
	/**
	 * The in-flight request; load methods cancel it before replacing it, and their callbacks reset
	 * it to null when they finish.
	 */
	private APIRequest currentRequest;
	/**
	 * The last request whose callback failed; the retry listener executes this same object again.
	 */
	private APIRequest errorRequest;
	
	/**
	 * Owner whose audio is listed; defaults to the logged-in Global.uid. Its sign changes which
	 * navigation items exist and how their positions map.
	 */
	private int uid;
	/**
	 * 0 means all of audios is shown; any other value keeps only tracks whose playlistID equals
	 * it.
	 */
	private int currentPlaylist=0;
	
	private SearchView searchView;
	private View playerBar;
	
	/**
	 * audios holds the full AudioGet result; displayList is what the unsearched list shows
	 * (filtered audios, recommendations or cached tracks); localSearchResults is a
	 * substring-matched subset of displayList; searchResults holds the remote search result.
	 */
	private ArrayList<AudioFile> audios=new ArrayList<AudioFile>(), displayList=new ArrayList<AudioFile>(),
			searchResults=new ArrayList<AudioFile>(), localSearchResults=new ArrayList<AudioFile>();
	private ArrayList<AudioPlaylist> playlists=new ArrayList<AudioPlaylist>();
	
	/**
	 * Track the bar currently shows; compared with the service's track to detect a change and to
	 * find the row that was playing before.
	 */
	private AudioFile nowPlaying=null;
	
	/**
	 * When true, a tap returns the chosen track as the activity result instead of playing it.
	 */
	private boolean select;
	
	/**
	 * True while a row's play icon slides out; getView then leaves that icon's visibility alone so
	 * rebinding does not cut the animation short.
	 */
	private boolean animatingTransitionOut=false;
	
	/**
	 * True while the query text is non-empty; the adapter then shows two sections, local matches
	 * first and remote results second.
	 */
	private boolean searching = false;
	/**
	 * Pending remote search posted on the list view; kept so a newer keystroke or a submit can
	 * remove it.
	 */
	private Runnable searchLoader;
	
	/**
	 * Handles four app broadcasts: player state changes, album art arrival, and tracks added to or
	 * deleted from the user's own list.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.syvitix.androidnmw5.UPDATE_AUDIO_LISTS".equals(intent.getAction())){
				if (AudioPlayerService.sharedInstance!=null){
					AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
					if (f==null)
						return;
					// The track changed: locate the adapter positions of the old and the new track
					// so rows and bar can animate in matching directions.
					if (!f.equals(nowPlaying)){
						// Each stays -1 when its track is not in the adapter; null items are
						// skipped.
						int pos1=-1, pos2=-1;
						int idx=0;
						for (int i=0; i<adapter.getCount(); i++){
							AudioFile _f=(AudioFile) adapter.getItem(i);
							if (_f!=null && _f.equals(nowPlaying)){
								pos1=idx;
								break;
							}
							idx++;
						}
						idx=0;
						for (int i=0; i<adapter.getCount(); i++){
							AudioFile _f=(AudioFile) adapter.getItem(i);
							if (_f!=null && _f.equals(f)){
								pos2=idx;
								break;
							}
							idx++;
						}
						// Slides forward unless the new track sits above the old one. Example: old
						// at 3, new at 4 gives forward; old at 5, new at 2 gives backward; a
						// missing track also gives forward.
						boolean forward=pos1==-1 || pos2==-1 || pos1<pos2;
						// A visible bar flips to its other page; a hidden bar is first filled and
						// slid up from the bottom.
						if (playerBar.getVisibility()==View.VISIBLE){
							animateBottomBar(f, forward);
						}else{
							showBottomBar(f);
						}
						nowPlaying=f;
						
						// The new row's play icon slides in and the old row's slides out; rows not
						// on screen are left for getView.
						animateStateTransition(pos2, true);
						animateStateTransition(pos1, false);
					}else{
						// Same track, so only its play state changed; rebinding updates the row
						// icons.
						adapter.notifyDataSetChanged();
					}
					((ImageView)playerBar.findViewById(R.id.audio_panel_play)).setImageResource(AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
				}
			}else if ("com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				// Art is applied only when it belongs to the service's current track.
				int aid=intent.getIntExtra("aid", 0);
				int oid=intent.getIntExtra("oid", 0);
				Log.d("vk", "Album art available "+aid+"_"+oid);
				if (AudioPlayerService.sharedInstance==null || AudioPlayerService.sharedInstance.getCurrentFile()==null)
					return;
				AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
				if (f.aid==aid && f.oid==oid){
					AlbumArtRetriever.getCoverImage(aid, oid, 1, new AlbumArtRetriever.ImageLoadCallback(){
						@Override
						public void onImageLoaded(final Bitmap bmp, final int oid, final int aid) {
							// Posting puts the bitmap change on the bar's UI thread.
							playerBar.post(new Runnable(){
								@Override
								public void run(){
									final ViewFlipper sw=(ViewFlipper) playerBar.findViewById(R.id.audio_panel_switcher);
									// The 500 ms delay outlasts the 300 ms flip animation, so
									// getCurrentView returns the page left showing after a flip in
									// progress.
									sw.postDelayed(new Runnable(){
										public void run(){
											((ImageView)sw.getCurrentView().findViewById(R.id.audio_panel_cover)).setImageBitmap(bmp);
										}
									}, 500);
								}
							});
						}
						@Override
						public void notAvailable(int oid, int aid) {}
					});
				}
			}else if ("com.syvitix.androidnmw5.AUDIO_FILE_ADDED".equals(intent.getAction())){
				// Only the owner's list reacts. The new track goes to the front of audios and the
				// list is refiltered only when "all" is selected.
				if (uid==Global.uid){
					AudioFile f=intent.getParcelableExtra("file");
					audios.add(0, f);
					if (currentPlaylist==0)
						setCurrentPlaylist(0);
				}
			}else if ("com.syvitix.androidnmw5.AUDIO_FILE_DELETED".equals(intent.getAction())){
				// The loop breaks right after the removal; continuing to iterate over the modified
				// list would throw ConcurrentModificationException. Only the first track with that
				// aid is removed.
				if (uid==Global.uid){
					int aid=intent.getIntExtra("aid", 0);
					for (AudioFile f:audios){
						if (f.aid==aid){
							audios.remove(f);
							setCurrentPlaylist(currentPlaylist);
							break;
						}
					}
				}
			}
		}
	};
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		select=getArguments().getBoolean("select");
		uid=getArguments().getInt("uid", Global.uid);
		list.setAdapter(adapter=new AudioListAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
				// Turns the flat list position into {section, position within section}, so the
				// right backing list can be indexed.
				int[] p=adapter.resolveIndex(pos);
				int section=p[0], position=p[1];
				AudioFile f=null;
				if (!searching){
					f=displayList.get(position);
				}else{
					if (section==0)
						f=localSearchResults.get(position);
					if (section==1)
						f=searchResults.get(position);
				}
				if (select){
					Intent result=new Intent();
					result.putExtra("audio", f);
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().finish();
				}else{
					// Tapping the track already loaded in the service toggles play/pause instead
					// of restarting it.
					if (AudioPlayerService.sharedInstance!=null){
						AudioFile af=AudioPlayerService.sharedInstance.getCurrentFile();
						if (f.equals(af)){
							Intent intent=new Intent(getActivity(), AudioPlayerService.class);
							intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
							getActivity().startService(intent);
							return;
						}
					}
					Intent intent=new Intent(getActivity(), AudioPlayerService.class);
					// set list and play
					intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
					// The list of the tapped section becomes the new playlist, and position
					// indexes into it.
					ArrayList<AudioFile> list;
					if (searching){
						if (section==0)
							list=localSearchResults;
						else
							list=searchResults;
					}else{
						list=displayList;
					}
					ArrayList<AudioFile> al;
					// Lists over 500 tracks go through the static AudioPlayerService.listToPlay
					// with an empty list in the intent, instead of being parcelled into the intent
					// extras.
					if (list.size()>500){
						al=new ArrayList<AudioFile>();
						AudioPlayerService.listToPlay=list;
					}else{
						al=list;
					}
					intent.putExtra("list_al", al);
					intent.putExtra("position", position);
					getActivity().startService(intent);
				}
			}
		});
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		// With clipping off, rows scroll through the side and bottom padding, and the scrollbar
		// sits outside it.
		list.setClipToPadding(false);
		
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		act.setTitle("");
		
		// The bar is overlaid at the bottom of contentView; whenever it is shown, the list gets
		// the same 58-unit bottom padding so the last rows can scroll above it.
		playerBar=View.inflate(act, R.layout.audio_bottom_panel, null);
		playerBar.setVisibility(View.GONE);
		contentView.addView(playerBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Global.scale(58), Gravity.BOTTOM));
		playerBar.findViewById(R.id.audio_panel_play).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_prev).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_PREV_TRACK);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_next).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_switcher).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Navigate.to("AudioPlayerFragment", new Bundle(), getActivity(), true, R.anim.slide_in, R.anim.noop);
			}
		});
		// When the service already has a track, the displayed flipper page is filled directly,
		// with no slide-in.
		if (AudioPlayerService.sharedInstance!=null){
			nowPlaying=AudioPlayerService.sharedInstance.getCurrentFile();
			if (nowPlaying!=null){
				playerBar.setVisibility(View.VISIBLE);
				ViewFlipper vs=(ViewFlipper) playerBar.findViewById(R.id.audio_panel_switcher);
				View v=vs.getChildAt(vs.getDisplayedChild());
				((TextView)v.findViewById(R.id.audio_panel_artist)).setText(nowPlaying.artist);
				((TextView)v.findViewById(R.id.audio_panel_title)).setText(nowPlaying.title);
				v.findViewById(R.id.audio_panel_artist).setSelected(true);
				v.findViewById(R.id.audio_panel_title).setSelected(true);
				getAndShowCover(nowPlaying.oid, nowPlaying.aid, (ImageView) v.findViewById(R.id.audio_panel_cover));
				((ImageView)playerBar.findViewById(R.id.audio_panel_play)).setImageResource(AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
				list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), Global.scale(58));
			}
		}
		updateBottomBarButtons();
		
		AudioCache.fillIDs(act);
		
		final SherlockFragmentActivity sa=getSherlockActivity();
		sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		// The closed spinner always renders the selected item, whatever position it is asked for.
		navAdapter=new ArrayAdapter<String>(sa.getSupportActionBar().getThemedContext(), R.layout.nav_spinner_item, new ArrayList<String>()){
			@Override
			public View getView(int pos, View v, ViewGroup p){
				return super.getView(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex(), v, p);
			}
		};
		navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// Position mapping. Own list or uid>0: 0 all, 1 recommendations, 2 saved, 3 and on
		// playlists. uid<0: 0 all, 1 saved, 2 and on playlists. Example for uid<0: pos 1 becomes
		// -2 and loads saved; pos 2 is bumped to 3, becomes 0 and selects the first playlist.
		ActionBar.OnNavigationListener navListener=new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int pos, long id) {
				if (pos==0){
					// all
					setCurrentPlaylist(0);
				}else if (uid>0 && pos==1){
					loadRecommendations();
				}else{
					if (uid<0 && pos>1)
						pos++;
					pos-=3;
					if (pos<=-1){
						loadSaved();
					}else{
						setCurrentPlaylist(playlists.get(pos).id);
					}
				}
				return true;
			}
		};
		sa.getSupportActionBar().setListNavigationCallbacks(navAdapter, navListener);
		sa.getSupportActionBar().setDisplayShowTitleEnabled(false);

		updateNavItems();
		
		searchView=new SearchView(sa.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		// Restyles the search button icon and hint colour through private SearchView fields; any
		// failure is swallowed and the default look stays.
		try{
			Field f=SearchView.class.getDeclaredField("mSearchButton");
			f.setAccessible(true);
			ImageView iv=(ImageView)f.get(searchView);
			iv.setImageResource(R.drawable.ic_ab_search);
			
			f=SearchView.class.getDeclaredField("mSearchPlate");
			f.setAccessible(true);
			LinearLayout l=(LinearLayout) f.get(searchView);
			((TextView)l.getChildAt(0)).setHintTextColor(0x80ffffff);
		}catch(Exception x){}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting drops the pending delayed search and queries at once.
				if (searchLoader!=null){
					list.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				loadSearch(query);
				return true;
			}
			@Override
			public boolean onQueryTextChange(final String newText) {
				// Every keystroke filters the local list right away and restarts a 1.5 s timer for
				// the remote search. Typing "a", "ab", "abc" quickly leaves only the "abc"
				// runnable to fire.
				searching = newText.length()>0;
				doLocalSearch(newText);
				if (searchLoader!=null){
					list.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				searchLoader=new Runnable(){
					@Override
					public void run() {
						searchLoader=null;
						loadSearch(newText);
					}
				};
				list.postDelayed(searchLoader, 1500);
				return false;
			}
		});
		// The spinner is hidden while the search field is open and restored in list mode when it
		// closes.
		searchView.setOnSearchClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				return false;
			}
		});
		setHasOptionsMenu(true);
		
		// A "search" argument opens the field with the query submitted, which goes through
		// onQueryTextSubmit; clearFocus takes focus off the field.
		if (getArguments().containsKey("search")){
			String q=getArguments().getCharSequence("search").toString();
			searchView.setIconified(false);
			searchView.setQuery(q, true);
			searchView.clearFocus();
		}else if (NetworkStateReceiver.isConnected()){
			loadData();
		}else{
			// Offline, the saved-tracks item is selected (2 when uid>0, 1 otherwise), matching the
			// navigation mapping above.
			getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(uid>0 ? 2 : 1);
		}
		
		errorView.setOnRetryListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Retry runs the same failed request object again, so its original callbacks
				// handle the outcome.
				if (errorRequest!=null){
					errorView.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					currentRequest=errorRequest;
					errorRequest.exec(getActivity());
				}
			}
		});
	}
	
	/**
	 * Supplies the base class's list view with the highlight selector and a 1-pixel divider.
	 */
	protected ListView initListView(){
		ListView l=new ListView(getActivity());
		l.setSelector(R.drawable.highlight);
		l.setDivider(new ColorDrawable(0xffdfe2e5));
		l.setDividerHeight(1);
		return l;
	}
	
	protected String getEmptyText(){
		return getString(R.string.no_audios);
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("vk", "invalidate menu, removing="+isRemoving());
		// The search item is added only while the fragment is not being removed.
		if (!isRemoving()){
			MenuItem search=menu.add(R.string.search);
			search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			search.setActionView(searchView);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	
	private ArrayAdapter<String> navAdapter;
	
	/**
	 * The fixed items come first and playlist titles are appended when AudioGetAlbums returns. The
	 * playlists list must keep the same order as these titles for the listener's index arithmetic.
	 * On failure only the fixed items remain.
	 */
	private void updateNavItems(){
		navAdapter.clear();
		if (uid==Global.uid){
			navAdapter.add(getString(R.string.my_music));
			navAdapter.add(getString(R.string.recommendations));
		}else{
			navAdapter.add(getString(R.string.users_audio, getArguments().getCharSequence("username")));
			if (uid>0)
				navAdapter.add(getString(R.string.recommendations));
		}
		navAdapter.add(getString(R.string.audio_saved));
		new AudioGetAlbums(uid).setCallback(new AudioGetAlbums.Callback(){
			@Override
			public void success(ArrayList<AudioPlaylist> pls) {
				playlists.clear();
				playlists.addAll(pls);
				for (AudioPlaylist pl:pls)
					navAdapter.add(pl.title);
				navAdapter.notifyDataSetChanged();
			}
			@Override
			public void fail(int ecode, String emsg) {}
		}).exec(getActivity());
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.androidnmw5.UPDATE_AUDIO_LISTS");
		filter.addAction("com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE");
		filter.addAction("com.syvitix.androidnmw5.AUDIO_FILE_ADDED");
		filter.addAction("com.syvitix.androidnmw5.AUDIO_FILE_DELETED");
		VKApplication.context.registerReceiver(receiver, filter);
	}
	
	public void onDestroy(){
		super.onDestroy();
		try{
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
	}
	
	@SuppressWarnings("deprecation")
	public void onResume(){
		super.onResume();
		// While shown, the volume keys control the music stream. If the service is gone, the bar
		// is hidden and the play icons cleared.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (AudioPlayerService.sharedInstance==null && playerBar.getVisibility()!=View.GONE){
			playerBar.setVisibility(View.GONE);
			nowPlaying=null;
			adapter.notifyDataSetChanged();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onPause(){
		super.onPause();
		getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
	}
	
	public void onConfigurationChanged(Configuration cfg){
		super.onConfigurationChanged(cfg);
		// Rotation changes the width in dp, so the prev/next buttons are re-evaluated.
		updateBottomBarButtons();
	}
	
	/**
	 * item is an adapter position. Only on-screen rows animate; the child index offsets it by
	 * header count and first visible position. Example: 0 headers, first visible 10, item 12 gives
	 * child 2. Below API 11 it only rebinds.
	 */
	private void animateStateTransition(int item, boolean in){
		Log.i("vk", "Animate "+item+" "+in);
		if (Build.VERSION.SDK_INT<11){
			adapter.notifyDataSetChanged();
			return;
		}
		if (list.getHeaderViewsCount()+item<list.getFirstVisiblePosition() || list.getHeaderViewsCount()+item>list.getLastVisiblePosition())
			return;
		int childIdx=list.getHeaderViewsCount()+item-list.getFirstVisiblePosition();
		final View v=list.getChildAt(childIdx);
		int offset=Global.scale(35);
		// Slide in: the icon is shown with the play image, and icon, artist and title move from 35
		// units left to their place.
		if (in){
			v.findViewById(R.id.audio_play_icon).setVisibility(View.VISIBLE);
			v.findViewById(R.id.audio_progress).setVisibility(View.GONE);
			((ImageView)v.findViewById(R.id.audio_play_icon)).setImageResource(R.drawable.ic_audio_play);
			if (Build.VERSION.SDK_INT>=11){
				ArrayList<Animator> anims=new ArrayList<Animator>();
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "translationX", -offset, 0).setDuration(200));
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_artist), "translationX", -offset, 0).setDuration(200));
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_title), "translationX", -offset, 0).setDuration(200));
				// The icon also fades in or out only when the list has left padding.
				if (list.getPaddingLeft()>0)
					anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "alpha", 0, 1).setDuration(200));
				AnimatorSet set=new AnimatorSet();
				set.playTogether(anims);
				set.start();
			}
		}else{
			// Set before the slide so getView does not hide or show the icon mid-animation; the
			// end listener resets translations, hides the icon and clears the flag.
			animatingTransitionOut=true;
			if (Build.VERSION.SDK_INT>=11){
				ArrayList<Animator> anims=new ArrayList<Animator>();
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "translationX", -offset).setDuration(200));
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_artist), "translationX", -offset).setDuration(200));
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_title), "translationX", -offset).setDuration(200));
				if (list.getPaddingLeft()>0)
					anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "alpha", 0).setDuration(200));
				AnimatorSet set=new AnimatorSet();
				set.playTogether(anims);
				set.addListener(new Animator.AnimatorListener(){
					public void onAnimationStart(Animator anim){}
					public void onAnimationRepeat(Animator anim){}
					public void onAnimationEnd(Animator anim){
						v.findViewById(R.id.audio_play_icon).setTranslationX(0);
						v.findViewById(R.id.audio_artist).setTranslationX(0);
						v.findViewById(R.id.audio_title).setTranslationX(0);
						v.findViewById(R.id.audio_play_icon).setVisibility(View.GONE);
						animatingTransitionOut=false;
					}
					public void onAnimationCancel(Animator anim){}
				});
				set.start();
			}
		}
	}
	
	private void updateBottomBarButtons(){
		// Width in dp is pixels divided by density; prev/next appear only at 360 or more. Example:
		// 720 px at density 2 gives 360 and shows them; 480 px at 1.5 gives 320 and hides them.
		boolean showBtns=getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density>=360;
		playerBar.findViewById(R.id.audio_panel_prev).setVisibility(showBtns ? View.VISIBLE : View.GONE);
		playerBar.findViewById(R.id.audio_panel_next).setVisibility(showBtns ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Fills the displayed flipper page, slides the whole bar up from one bar-height below, and
	 * reserves matching bottom padding in the list.
	 */
	private void showBottomBar(AudioFile f){
		ViewFlipper vs=(ViewFlipper) playerBar.findViewById(R.id.audio_panel_switcher);
		View v=vs.getChildAt(vs.getDisplayedChild());
		((TextView)v.findViewById(R.id.audio_panel_artist)).setText(f.artist);
		((TextView)v.findViewById(R.id.audio_panel_title)).setText(f.title);
		v.findViewById(R.id.audio_panel_artist).setSelected(true);
		v.findViewById(R.id.audio_panel_title).setSelected(true);
		getAndShowCover(f.oid, f.aid, (ImageView) v.findViewById(R.id.audio_panel_cover));
		
		Animation in=new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		in.setDuration(300);
		in.setInterpolator(new DecelerateInterpolator());
		
		playerBar.setVisibility(View.VISIBLE);
		playerBar.startAnimation(in);
		
		list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), Global.scale(58));
	}
	
	/**
	 * Fills the hidden page of a two-page flipper, then flips. Forward brings the new page in from
	 * one parent height below and sends the old one upward; backward does the opposite.
	 */
	private void animateBottomBar(AudioFile f, boolean forward){
		Log.i("vk", "ANIMATE "+forward+", "+f.artist+" - "+f.title);
		ViewFlipper vs=(ViewFlipper) playerBar.findViewById(R.id.audio_panel_switcher);
		View v=vs.getChildAt(vs.getDisplayedChild()==0 ? 1 : 0);
		((TextView)v.findViewById(R.id.audio_panel_artist)).setText(f.artist);
		((TextView)v.findViewById(R.id.audio_panel_title)).setText(f.title);
		v.findViewById(R.id.audio_panel_artist).setSelected(true);
		v.findViewById(R.id.audio_panel_title).setSelected(true);
		ImageView iv=(ImageView) v.findViewById(R.id.audio_panel_cover);
		getAndShowCover(f.oid, f.aid, iv);
		
		Animation in=new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, forward ? 1 : -1, Animation.RELATIVE_TO_PARENT, 0);
		in.setDuration(300);
		in.setInterpolator(new DecelerateInterpolator());
		Animation out=new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, forward ? -1 : 1);
		out.setDuration(300);
		out.setInterpolator(new DecelerateInterpolator());
		
		vs.setInAnimation(in);
		vs.setOutAnimation(out);
		vs.showNext();
	}
	
	/**
	 * Shows the placeholder at once and replaces it when a cover arrives; nothing changes when it
	 * is unavailable. getCoverImage takes aid before oid.
	 */
	private void getAndShowCover(final int oid, final int aid, final ImageView iv){
		iv.setImageResource(R.drawable.audio_panel_placeholder);
		Log.i("vk", "GET COVER "+oid+", "+aid);
		AlbumArtRetriever.getCoverImage(aid, oid, 1, new AlbumArtRetriever.ImageLoadCallback(){
			@Override
			public void onImageLoaded(final Bitmap bmp, int _oid, int _aid) {
				Log.i("vk", "GET COVER OK "+oid+", "+aid);
				iv.post(new Runnable(){
					@Override
					public void run() {
						iv.setImageBitmap(bmp);
					}
				});
			}
			@Override
			public void notAvailable(int oid, int aid) {}
		});
	}
	
	/**
	 * With audios empty it reloads instead; loadData calls back here only for a non-empty result,
	 * so an empty account does not loop. Otherwise it refilters by playlist id (0 means all) and
	 * scrolls to the top.
	 */
	private void setCurrentPlaylist(int id){
		if (audios.size()==0){
			loadData();
			return;
		}
		currentPlaylist=id;
		displayList.clear();
		for (AudioFile f:audios){
			if (id==0 || f.playlistID==id)
				displayList.add(f);
		}
		adapter.notifyDataSetChanged();
		list.setSelectionFromTop(0, 0);
	}
	
	private void loadData(){
		if (currentRequest!=null)
			currentRequest.cancel();
		// Content and error views are hidden behind the progress view until the callback animates
		// one of them in.
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		currentRequest=new AudioGet(uid).setCallback(new AudioGet.Callback(){
			@Override
			public void success(ArrayList<AudioFile> _audios) {
				// The full list is replaced and then refiltered with the playlist selected before
				// the load.
				currentRequest=null;
				audios.clear();
				audios.addAll(_audios);
				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				if (AudioPlayerService.sharedInstance!=null)
					nowPlaying=AudioPlayerService.sharedInstance.getCurrentFile();
				if (_audios.size()>0){
					setCurrentPlaylist(currentPlaylist);
				}
			}
			@Override
			public void fail(int ecode, String emsg) {
				// The failing request is kept before currentRequest is cleared, so retry has
				// something to run.
				errorRequest=currentRequest;
				currentRequest=null;
				errorView.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(errorView, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(list);
	}
	
	/**
	 * Recommendations replace displayList directly and leave audios and currentPlaylist untouched.
	 */
	private void loadRecommendations(){
		if (currentRequest!=null)
			currentRequest.cancel();
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		currentRequest=new AudioGetRecommendations(uid).setCallback(new AudioGetRecommendations.Callback(){
			@Override
			public void success(ArrayList<AudioFile> _audios) {
				displayList.clear();
				displayList.addAll(_audios);
				adapter.notifyDataSetChanged();
				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				currentRequest=null;
				list.setSelectionFromTop(0, 0);
			}
			@Override
			public void fail(int ecode, String emsg) {
				errorRequest=currentRequest;
				currentRequest=null;
				errorView.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(errorView, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(list);
	}
	
	/**
	 * The current content stays visible while searching; content or error is animated in only when
	 * content was hidden, as on a search started from arguments.
	 */
	private void loadSearch(final String q){
		if (currentRequest!=null)
			currentRequest.cancel();
		errorView.setVisibility(View.GONE);
		currentRequest=new AudioSearch(q).setCallback(new AudioSearch.Callback(){
			@Override
			public void success(ArrayList<AudioFile> _audios) {
				currentRequest=null;
				searchResults.clear();
				searchResults.addAll(_audios);
				adapter.notifyDataSetChanged();
				if (contentWrap.getVisibility()!=View.VISIBLE){
					Global.showViewAnimated(contentWrap, true, 300);
					Global.showViewAnimated(progress, false, 300);
				}
			}
			@Override
			public void fail(int ecode, String emsg) {
				errorRequest=currentRequest;
				currentRequest=null;
				errorView.setErrorInfo(ecode, emsg);
				if (contentWrap.getVisibility()!=View.VISIBLE){
					Global.showViewAnimated(errorView, true, 300);
					Global.showViewAnimated(progress, false, 300);
				}
			}
		}).exec(list);
	}
	
	/**
	 * Case-insensitive substring match on artist or title over displayList; an empty query matches
	 * every track, since indexOf("") returns 0.
	 */
	private void doLocalSearch(String q){
		localSearchResults.clear();
		q=q.toLowerCase();
		for (AudioFile f : displayList){
			if (f.artist.toLowerCase().indexOf(q)>-1 || f.title.toLowerCase().indexOf(q)>-1){
				localSearchResults.add(f);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	private void loadSaved(){
		// Only cancels the pending network request; no new one is stored, so currentRequest stays
		// null during the cache read.
		if (currentRequest!=null)
			currentRequest.cancel();
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		// The cache is read off the UI thread; the list change, the adapter refresh and the view
		// changes are posted back.
		final Activity act=getActivity();
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Refills the cache IDs before reading the cached list.
				AudioCache.refillIDs(act);
				final ArrayList<AudioFile> cached=AudioCache.getCachedList(act);
				act.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						displayList.clear();
						displayList.addAll(cached);
						adapter.notifyDataSetChanged();
						Global.showViewAnimated(contentWrap, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Section 0 holds the full list or, while searching, local matches; section 1 holds remote
	 * results. Only section 1 shows a header, so its title is the only one seen.
	 */
	private class AudioListAdapter extends MultiSectionAdapter {
		public View getView(int section, int position, View v){
			if (v==null){
				v=View.inflate(getActivity(), R.layout.audio_list_item, null);
			}
			AudioFile f=null;
			if (!searching){
				f=displayList.get(position);
			}else{
				if (section==0)
					f=localSearchResults.get(position);
				if (section==1)
					f=searchResults.get(position);
			}
			((TextView)v.findViewById(R.id.audio_artist)).setText(f.artist);
			((TextView)v.findViewById(R.id.audio_title)).setText(f.title);
			// A row counts as current when either comparison with the service's current file
			// matches.
			boolean isCurrent=AudioPlayerService.sharedInstance!=null && (f.equals(AudioPlayerService.sharedInstance.getCurrentFile()) || f.equalsAdded(AudioPlayerService.sharedInstance.getCurrentFile()));
			boolean isCached=AudioCache.cachedIDs.contains(f.oid+"_"+f.aid);
			boolean isPlaying=isCurrent && AudioPlayerService.sharedInstance.isPlaying();
			// During a slide-out the icon visibility is left to the animation's end listener.
			if (!animatingTransitionOut)
				v.findViewById(R.id.audio_play_icon).setVisibility(isCurrent ? View.VISIBLE : View.GONE);
			((ImageView)v.findViewById(R.id.audio_play_icon)).setImageResource(isPlaying ? R.drawable.ic_audio_play : R.drawable.ic_audio_pause);
			// The progress indicator shows for the playing row while the service's initing flag is
			// set.
			v.findViewById(R.id.audio_progress).setVisibility(isPlaying && AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.audio_saved_icon).setVisibility(isCached ? View.VISIBLE : View.GONE);
			return v;
		}
		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position){
			return 0;
		}
		public String getSectionTitle(int section) {
			return getString(R.string.search_results);
		}
		public int getSectionCount() {
			return searching ? 2 : 1;
		}
		@Override
		public long getItemId(int section, int item) {
			return 0;
		}
		@Override
		public int getItemCount(int section) {
			if (!searching){
				return displayList.size();
			}else{
				// Section 0 reads localSearchResults and any other section reads searchResults.
				return section==0 ? localSearchResults.size() : searchResults.size();
			}
		}
		@Override
		public Object getItem(int section, int position) {
			AudioFile f=null;
			if (!searching){
				f=displayList.get(position);
			}else{
				if (section==0)
					f=localSearchResults.get(position);
				if (section==1)
					f=searchResults.get(position);
			}
			return f;
		}
		@Override
		public boolean isSectionHeaderVisible(int section) {
			return section>0;
		}
	}
}
