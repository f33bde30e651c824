/*
 * Shows the now-playing screen for the track held by AudioPlayerService.sharedInstance, pairing an
 * AudioPlayerView with an action-bar menu that adds, deletes, caches, shows lyrics, searches by
 * artist or sends the current track. Each action reads the current file from the shared service
 * again and returns early when the service or file is null. A receiver registered in onCreate and
 * unregistered in onDestroy refreshes the cover when art arrives for the playing track and
 * rebuilds the menu when audio lists change. The add, delete and cache actions also invalidate the
 * menu, so onPrepareOptionsMenu can recompute icons and visibility. The activity is finished on
 * every pause, and on resume when no service exists.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.AudioAttachment;
import com.syvitix.androidnmw5.AudioFile;
import com.syvitix.androidnmw5.AudioPlayerService;
import com.syvitix.androidnmw5.AudioPlayerView;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Navigate;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.RepostActivity;
import com.syvitix.androidnmw5.VKAlertDialog;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.AudioAdd;
import com.syvitix.androidnmw5.api.AudioDelete;
import com.syvitix.androidnmw5.cache.AudioCache;

import java.util.ArrayList;

public class AudioPlayerFragment extends SherlockFragment {
	private AudioPlayerView playerView;
	/**
	 * A cover broadcast only matters when its oid and aid match the file now playing; a
	 * list-update broadcast only triggers a menu rebuild.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				int oid=intent.getIntExtra("oid", 0);
				int aid=intent.getIntExtra("aid", 0);
				Log.i("vk", "Cover available " + oid + "_" + aid);
				// playerView is null between onDestroyView and the next onCreateView, so a late
				// broadcast must not touch it.
				if(playerView!=null && AudioPlayerService.sharedInstance!=null){
					AudioFile file = AudioPlayerService.sharedInstance.getCurrentFile();
					if(file!=null && file.aid==aid && file.oid==oid) {
						Log.i("vk", "Update cover");
						playerView.forceUpdateCover();
					}
				}
			} else if("com.syvitix.androidnmw5.UPDATE_AUDIO_LISTS".equals(intent.getAction())) {
				Log.d("vk", "invalidate options menu");
				getSherlockActivity().invalidateOptionsMenu();
			}
		}
	};

	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		// This runs on attach, before any view exists, so the action bar is already transparent
		// black when the player is laid out beneath it.
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_black_transparent));
		act.setTitle(R.string.now_playing);
	}

	@Override
	public void onResume(){
		super.onResume();
		// finish() does not return from this method, so the volume stream below is still set on
		// the closing activity.
		if(AudioPlayerService.sharedInstance==null)
			getActivity().finish();
		// While this screen is in front the volume keys change the music stream; onPause undoes
		// this.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onPause(){
		super.onPause();
		// AudioManager.USE_DEFAULT_STREAM_TYPE hands the volume keys back to the system default.
		// The player screen never survives being paused.
		getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		getActivity().finish();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		Log.i("vk", "on create options menu");
		inflater.inflate(R.menu.audio, menu);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		Log.i("vk", "on prepare options menu");
		if(AudioPlayerService.sharedInstance==null) return;
		AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
		if(f==null) return;
		Log.i("vk", "IS CACHED = "+AudioCache.isCached(f.oid, f.aid));
		menu.findItem(R.id.audio_cache).setIcon(AudioCache.isCached(f.oid, f.aid) ? R.drawable.ic_aplayer_cache_active : R.drawable.ic_aplayer_cache_normal);
		// For the user's own track, the add item appears, with the added icon, only when oldAid is
		// nonzero, and pressing it goes to deleteFile through addCurrent. For any other owner the
		// add item shows the plain icon and delete is hidden.
		if (f.oid==Global.uid){
			menu.findItem(R.id.audio_add).setVisible(f.oldAid != 0);
			if (f.oldAid!=0)
				menu.findItem(R.id.audio_add).setIcon(R.drawable.ic_aplayer_added);
			menu.findItem(R.id.audio_delete).setVisible(true);
		} else {
			menu.findItem(R.id.audio_add).setVisible(true);
			menu.findItem(R.id.audio_add).setIcon(R.drawable.ic_ab_add);
			menu.findItem(R.id.audio_delete).setVisible(false);
		}
		// Lyrics stays in the menu but is disabled until the view reports lyrics, and also while
		// no view exists.
		menu.findItem(R.id.audio_lyrics).setEnabled(playerView != null && playerView.haveLyrics());
		Log.i("vk", "lyrics enabled="+menu.findItem(R.id.audio_lyrics).isEnabled());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True is returned for every id, handled or not, so no item is passed on to other
		// handlers.
		switch (item.getItemId()) {
			case R.id.audio_add:
				addCurrent();
				break;
			case R.id.audio_cache:
				toggleCachedState();
				break;
			case R.id.audio_lyrics:
				playerView.showLyrics();
				break;
			case R.id.audio_delete:
				confirmAndDelete();
				break;
			case R.id.audio_search_artist:
				searchArtist();
				break;
			case R.id.send_to_friend:
				if(AudioPlayerService.sharedInstance==null || AudioPlayerService.sharedInstance.getCurrentFile()==null) break;
				// A throwaway NewsEntry holding the current track as its single AudioAttachment,
				// with type -1, is handed to RepostActivity as "post" with "msg" set to true.
				NewsEntry e=new NewsEntry();
				e.attachments=new ArrayList<>();
				e.attachments.add(new AudioAttachment(AudioPlayerService.sharedInstance.getCurrentFile()));
				e.type=-1;
				Intent intent=new Intent(getActivity(), RepostActivity.class);
				intent.putExtra("post", e);
				intent.putExtra("msg", true);
				startActivity(intent);
				break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(final Configuration cfg){
		super.onConfigurationChanged(cfg);
		// The view is set up again for the new configuration and the current file redisplayed. The
		// padding is posted because the action bar height is only valid after layout.
		if(playerView!=null){
			playerView.init();
			if(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null)
				playerView.displayInfo(AudioPlayerService.sharedInstance.getCurrentFile());
			playerView.post(new Runnable(){
				@Override
				public void run(){
					((ViewGroup) playerView.findViewById(R.id.audio_player_cover_scroll)).getChildAt(0).setPadding(0, getSherlockActivity().getSupportActionBar().getHeight(), 0, 0);
					if(playerView.findViewById(R.id.padder)!=null){
						ViewGroup.LayoutParams lp=playerView.findViewById(R.id.padder).getLayoutParams();
						lp.height=getSherlockActivity().getSupportActionBar().getHeight();
						playerView.findViewById(R.id.padder).setLayoutParams(lp);
					}
					// The play/pause state is restored on the view that init has just set up
					// again.
					playerView.setPlaying(AudioPlayerService.sharedInstance.isPlaying());
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE");
		filter.addAction("com.syvitix.androidnmw5.UPDATE_AUDIO_LISTS");
		// The receiver is registered on the application context with the app's permission, so only
		// senders holding it reach it. It lives from onCreate to onDestroy, across any recreation
		// of the view.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			// Any exception from unregistering is swallowed, so onDestroy finishes even if the
			// receiver is no longer registered.
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		playerView=new AudioPlayerView(getActivity());
		// This is deferred until after layout. The cover scroll's content is padded down by the
		// action bar height so it starts below the transparent bar, and a padder view, when the
		// layout has one, gets the same height.
		playerView.post(new Runnable(){
			@Override
			public void run(){
				((ViewGroup) playerView.findViewById(R.id.audio_player_cover_scroll)).getChildAt(0).setPadding(0, getSherlockActivity().getSupportActionBar().getHeight(), 0, 0);
				if(playerView.findViewById(R.id.padder)!=null){
					ViewGroup.LayoutParams lp=playerView.findViewById(R.id.padder).getLayoutParams();
					lp.height=getSherlockActivity().getSupportActionBar().getHeight();
					playerView.findViewById(R.id.padder).setLayoutParams(lp);
				}
			}
		});
		// Paired with unregister in onDestroyView.
		playerView.register();
		return playerView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		playerView.unregister();
		// Cleared so that the receiver and the menu code can tell that no view exists.
		playerView=null;
	}

	private void toggleCachedState(){
		if(AudioPlayerService.sharedInstance==null) return;
		AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
		if(file!=null){
			// The cache is checked by the file's oid and aid, but deleteCurrent and saveCurrent
			// take no file. Invalidating the menu afterwards lets onPrepareOptionsMenu swap the
			// cache icon.
			if(AudioCache.isCached(file.oid, file.aid)) {
				AudioCache.deleteCurrent();
			} else {
				AudioCache.saveCurrent(true);
			}
			getSherlockActivity().invalidateOptionsMenu();
		}
	}

	private void addCurrent(){
		if(AudioPlayerService.sharedInstance==null) return;
		AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
		// The add button of an own audio acts as "remove"
		if (file!=null && file.oid==Global.uid){
			deleteFile(file);
		} else if(file!=null){
			// On success the service and this file are re-pointed to Global.uid and the new id.
			// The updated file is broadcast as AUDIO_FILE_ADDED, and the menu is rebuilt so the
			// track now counts as the user's own.
			new AudioAdd(file.oid, file.aid, 0).setCallback(new AudioAdd.Callback(){
				public void success(int id){
					Toast.makeText(getActivity(), R.string.audio_added, Toast.LENGTH_SHORT).show();
					Intent intent=new Intent("com.syvitix.androidnmw5.AUDIO_FILE_ADDED");
					AudioPlayerService.sharedInstance.setCurrentFileIDs(Global.uid, id);
					file.oid=Global.uid;
					file.aid=id;
					// The intent is built before the ids change, but the file goes in after, so
					// the broadcast carries the new oid and aid.
					intent.putExtra("file", file);
					getActivity().sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
					getSherlockActivity().invalidateOptionsMenu();
				}
				public void fail(int ecode, String emsg){
					Toast.makeText(getActivity(), R.string.audio_add_error, Toast.LENGTH_SHORT).show();
				}
			}).exec(getActivity());
		}
	}

	private void confirmAndDelete(){
		if(AudioPlayerService.sharedInstance==null) return;
		final AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
		if(file!=null){
			// Deletion happens only on Yes; No just closes the dialog.
			new VKAlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm)
			.setMessage(R.string.delete_audio_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					deleteFile(file);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
	}

	/**
	 * Reached from the confirmation dialog and directly from addCurrent, so the add button on an
	 * own track deletes without asking. On success the deleted aid is broadcast; if oldAid is
	 * nonzero the service's current IDs are reset, otherwise the current file is removed from the
	 * service.
	 */
	private void deleteFile(final AudioFile f){
		new AudioDelete(f.oid, f.aid).setCallback(new AudioDelete.Callback(){
			public void success(){
				Toast.makeText(getActivity(), R.string.audio_deleted, Toast.LENGTH_SHORT).show();
				Intent intent=new Intent("com.syvitix.androidnmw5.AUDIO_FILE_DELETED");
				intent.putExtra("aid", f.aid);
				getActivity().sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
				if(f.oldAid!=0)
					AudioPlayerService.sharedInstance.resetCurrentFileIDs();
				else
					AudioPlayerService.sharedInstance.removeCurrentFile();
				getSherlockActivity().invalidateOptionsMenu();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
	}

	private void searchArtist() {
		if(AudioPlayerService.sharedInstance==null) return;
		AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
		if(file!=null){
			Bundle args=new Bundle();
			// The artist name opens AudioListFragment as its "search" argument.
			args.putCharSequence("search", file.artist);
			Navigate.to("AudioListFragment", args, getActivity());
		}
	}
}
