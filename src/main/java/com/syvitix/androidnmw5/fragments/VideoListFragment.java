/*
 * Shows a video list for one owner id and lets the user switch between all their videos, videos
 * with them, and their albums using the action bar's list navigation. It also offers a search
 * field and an add button. All views are built in onAttach and onCreateView only returns
 * contentView, so attachment must come first. Album titles arrive asynchronously and are appended
 * to navAdapter and playlists in the same order, which the navigation listener relies on to map
 * positions to albums. Search text is debounced through a runnable posted on the list view, and
 * the quality and length spinners re-run the current query.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.SendActivity;
import com.syvitix.androidnmw5.VKAlertDialog;
import com.syvitix.androidnmw5.VideoListView;
import com.syvitix.androidnmw5.api.VideoAlbum;
import com.syvitix.androidnmw5.api.VideoGetAlbums;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends DarkBarFragment
{
	private VideoListView view;
	/**
	 * Owner id from the "uid" argument, defaulting to Global.uid; a positive value adds a second,
	 * "videos of" navigation entry.
	 */
	private int oid;
	private static final int VIDEO_NEW_RESULT=234;
	private static final int VIDEO_EXISTING_RESULT=235;
	/**
	 * Albums in the same order as their navigation entries, which come after the one or two fixed
	 * entries.
	 */
	private ArrayList<VideoAlbum> playlists=new ArrayList<VideoAlbum>();
	private ArrayAdapter<String> navAdapter;
	/**
	 * Set so the first navigation selection is ignored and the type read from the arguments is
	 * kept.
	 */
	private boolean firstNav=true;
	private SearchView searchView;
	private int type;
	private LinearLayout filterBar, contentView;
	/**
	 * Pending debounced search; null when none is queued.
	 */
	private Runnable searchLoader;
	
	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		oid=getArguments().getInt("uid", Global.uid);
		SherlockFragmentActivity sa=getSherlockActivity();
		
		sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		sa.getSupportActionBar().setDisplayShowTitleEnabled(true);
		sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		// The closed spinner always renders the currently selected navigation item, whatever
		// position it is asked for.
		navAdapter=new ArrayAdapter<String>(sa.getSupportActionBar().getThemedContext(), R.layout.nav_spinner_item, new ArrayList<String>()){
			@Override
			public View getView(int pos, View view, ViewGroup group){
				return super.getView(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex(), view, group);
			}
		};
		navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		navAdapter.add(getArguments().containsKey("title") ? getArguments().getCharSequence("title").toString() : getString(R.string.videos));
		if(oid>0)
			navAdapter.add(oid==Global.uid ? getString(R.string.videos_of_me) : getString(R.string.videos_of_user, getArguments().getCharSequence("username_ins")));
		ActionBar.OnNavigationListener navListener=new ActionBar.OnNavigationListener(){
			public boolean onNavigationItemSelected(int pos, long l){
				if(firstNav){
					firstNav=false;
				}else{
					// Maps a position to a list: 0 means album 0, 1 means "with user" when oid>0,
					// and later positions are albums. For example, with oid>0, pos 3 becomes 2 and
					// selects playlists.get(1); with oid<=0, pos 1 selects playlists.get(0).
					if(pos==0){
						type=VideoListView.TYPE_USER;
						setCurrentPlaylist(0);
					}else if(pos==1 && oid>0){
						view.setType(VideoListView.TYPE_WITH_USER);
						type=VideoListView.TYPE_WITH_USER;
					}else{
						type=VideoListView.TYPE_USER;
						if(oid>0) pos--;
						setCurrentPlaylist(playlists.get(pos-1).id);
					}
					// Rebuilds the menu so the add button follows the type just set.
					getSherlockActivity().invalidateOptionsMenu();
				}
				return true;
			}
		};
		sa.getSupportActionBar().setListNavigationCallbacks(navAdapter, navListener);
		sa.getSupportActionBar().setDisplayShowTitleEnabled(false);
		// type is initialised here from the arguments before the menu is first built, since
		// onCreateOptionsMenu reads it.
		view=new VideoListView(act, oid, type=getArguments().getInt("type", VideoListView.TYPE_USER));
		// Albums load asynchronously, so album entries may appear after the fixed ones are already
		// shown.
		updateNavItems();
		
		searchView=new SearchView(sa.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		// Reaches private SearchView fields by reflection to swap the search icon and set a
		// half-transparent white hint colour.
		try{
			Field searchField=SearchView.class.getDeclaredField("mSearchButton");
			searchField.setAccessible(true);
			((ImageView)searchField.get(searchView)).setImageResource(R.drawable.ic_ab_search);
			searchField=SearchView.class.getDeclaredField("mSearchPlate");
			searchField.setAccessible(true);
			((TextView)((LinearLayout)searchField.get(searchView)).getChildAt(0)).setHintTextColor(0x80FFFFFF);
		}catch(Exception x){}// keep the default look if the fields are not there
		
		// Prevents the full-screen extracted editor in landscape, so the list stays visible while
		// typing.
		searchView.setImeOptions(searchView.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			// Submitting cancels any queued debounce so the search does not run twice, searches at
			// once and hides the keyboard.
			public boolean onQueryTextSubmit(String query){
				if(searchLoader!=null){
					view.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				loadSearch(query);
				InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			
			// Each keystroke replaces the queued runnable, so a search runs only 1500 ms after the
			// last change. Returning false leaves default handling in place.
			public boolean onQueryTextChange(final String newText){
				if(searchLoader!=null){
					view.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				searchLoader=new Runnable(){
					public void run(){
						searchLoader=null;
						loadSearch(newText);
					}
				};
				view.postDelayed(searchLoader, 1500);
				return false;
			}
		});
		// Opening search switches to standard navigation, hiding the list spinner, and shows the
		// filter bar. Closing restores both and clears the local filter.
		searchView.setOnSearchClickListener(new View.OnClickListener(){
			public void onClick(View v){
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				filterBar.setVisibility(View.VISIBLE);
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener(){
			public boolean onClose(){
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				filterBar.setVisibility(View.GONE);
				view.localSearch("");
				return false;
			}
		});
		
		setHasOptionsMenu(true);
		
		filterBar=new LinearLayout(act);
		filterBar.setOrientation(LinearLayout.HORIZONTAL);
		filterBar.setBackgroundColor(0xFF1A1A1A);
		Spinner qualitySelector=new Spinner(sa.getSupportActionBar().getThemedContext());
		if(Build.VERSION.SDK_INT<14)
			qualitySelector.setBackgroundResource(R.drawable.abs__spinner_ab_holo_dark);
		ArrayAdapter<CharSequence> aa=ArrayAdapter.createFromResource(sa.getSupportActionBar().getThemedContext(), R.array.video_search_quality, R.layout.sherlock_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qualitySelector.setAdapter(aa);
		filterBar.addView(qualitySelector);
		Spinner lengthSelector=new Spinner(sa.getSupportActionBar().getThemedContext());
		if(Build.VERSION.SDK_INT<14)
			lengthSelector.setBackgroundResource(R.drawable.abs__spinner_ab_holo_dark);
		ArrayAdapter<CharSequence> aal=ArrayAdapter.createFromResource(sa.getSupportActionBar().getThemedContext(), R.array.video_search_length, R.layout.sherlock_spinner_item);
		aal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lengthSelector.setAdapter(aal);
		filterBar.addView(lengthSelector);
		filterBar.setVisibility(View.GONE);
		// searchLength stores the raw spinner position; searchHd is true only for position 1.
		// Either change reloads the current query.
		lengthSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(android.widget.AdapterView<?> arg0, View arg1, int pos, long arg3){
				view.searchLength=pos;
				String q=searchView.getQuery().toString();
				loadSearch(q);
			}
			public void onNothingSelected(android.widget.AdapterView<?> arg0){}
		});
		qualitySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(android.widget.AdapterView<?> arg0, View arg1, int pos, long arg3){
				view.searchHd=pos==1;
				String q=searchView.getQuery().toString();
				loadSearch(q);
			}
			public void onNothingSelected(android.widget.AdapterView<?> arg0){}
		});
		
		view.selectMode=getArguments().getBoolean("select");
		
		// The filter bar sits above the list, which fills the remaining space.
		contentView=new LinearLayout(act);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.addView(filterBar);
		contentView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// The menu is rebuilt after each navigation change, so old items are cleared first.
		menu.clear();
		MenuItem search=menu.add(R.string.search);
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// A menu built again finds the search view still in the old one's action view
		if(searchView.getParent()!=null)
			((ViewGroup)searchView.getParent()).removeView(searchView);
		search.setActionView(searchView);
		// The add button appears only for the user's own videos (oid equals Global.uid or 0) and
		// type TYPE_USER.
		if((oid==Global.uid || oid==0) && type==VideoListView.TYPE_USER){
			MenuItem add=menu.add(0, R.id.create, 0, R.string.add);
			add.setIcon(R.drawable.ic_ab_add);
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Every item is reported as handled, including the search item.
		if(item.getItemId()==R.id.create)
			showAddVideoBox();
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState){
		// Returns the same view instance built in onAttach on every call.
		return contentView;
	}
	
	private void showAddVideoBox(){
		new VKAlertDialog.Builder(getActivity())
				.setTitle(R.string.share_video_title)
				.setItems(new CharSequence[]{getString(R.string.add_video_new), getString(R.string.add_video_existing)}, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						if(which==0){
							Intent intent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							// The size limit is in bytes; 2147483648 is 2^31, or 2 GiB.
							intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2147483648L);
							startActivityForResult(intent, VIDEO_NEW_RESULT);
						}
						if(which==1){
							Intent intent=new Intent(Intent.ACTION_PICK);
							intent.setType("video/*");
							startActivityForResult(intent, VIDEO_EXISTING_RESULT);
						}
					}
				})
				.show();
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data){
		// Both request codes are handled alike: any successful capture or pick forwards its
		// content URI to SendActivity.
		if(resCode==Activity.RESULT_OK){
			Intent intent=new Intent(getActivity(), SendActivity.class);
			intent.putExtra(Intent.EXTRA_STREAM, data.getData());
			startActivity(intent);
		}
	}
	
	private void updateNavItems(){
		// On success, playlists and navAdapter grow together, keeping their indices aligned. On
		// failure, only the fixed entries remain.
		new VideoGetAlbums(oid).setCallback(new VideoGetAlbums.Callback(){
			public void success(List<VideoAlbum> albums){
				playlists.addAll(albums);
				for(VideoAlbum a:albums)
					navAdapter.add(a.title);
			}
			public void fail(int ecode, String emsg){}
		}).exec(getActivity());
	}
	
	private void setCurrentPlaylist(int pl){
		view.setAlbum(pl);
	}
	
	/**
	 * An empty query falls back to a local search with an empty string, which restores the
	 * unfiltered list, instead of sending an empty global search.
	 */
	private void loadSearch(String q){
		if(q.length()>0)
			view.globalSearch(q);
		else
			view.localSearch("");
	}
}
