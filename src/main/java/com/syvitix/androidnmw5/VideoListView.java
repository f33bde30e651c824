/*
 * A scrolling grid of video cards that fills itself page by page from the API and can switch into
 * a search mode. The videos vector is what the grid shows, while listVideos holds the pages of the
 * normal list so that ending a search can restore them without a new request. loadData chooses the
 * request from searchQuery first and then from type, and each callback appends a page, refreshes
 * the adapter and swaps the big spinner for the grid on the first page. Taps either return the
 * video to the calling activity, open the player, or open a comments post; long taps offer
 * comments plus add or delete. Thumbnails come through ListImageLoaderWrapper, fed by
 * VideoImagesAdapter.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidnmw5.api.FaveGetVideos;
import com.syvitix.androidnmw5.api.GetUserNameAndPhoto;
import com.syvitix.androidnmw5.api.VideoAdd;
import com.syvitix.androidnmw5.api.VideoAlbum;
import com.syvitix.androidnmw5.api.VideoFile;
import com.syvitix.androidnmw5.api.VideoGet;
import com.syvitix.androidnmw5.api.VideoGetAlbums;
import com.syvitix.androidnmw5.api.VideoGetUserVideos;
import com.syvitix.androidnmw5.api.VideoSearch;
import com.syvitix.androidnmw5.api.WallDelete;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;

import java.util.List;
import java.util.Vector;

public class VideoListView extends FrameLayout implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AdapterView.OnItemLongClickListener{
	/**
	 * Backing data for the grid: search results while searchQuery is non-empty, otherwise a copy
	 * of the list pages.
	 */
	private Vector<VideoFile> videos=new Vector<VideoFile>();
	/**
	 * Pages of the non-search list only; search results never enter it, so it survives a search
	 * and is copied back into videos when the search ends.
	 */
	private Vector<VideoFile> listVideos=new Vector<VideoFile>();
	private GridView list;
	private VideoAdapter adapter;
	private ListImageLoaderWrapper imgWrapper;
	private TextView emptyView;
	private FrameLayout footerView;
	private View focusable;
	private ProgressBar bigProgress;
	private FrameLayout listWrap;
	/**
	 * Set while a page request runs so onScrolledToLastItem cannot start an overlapping one.
	 */
	private boolean dataLoading=false;
	private boolean moreAvailable=true;
	/** The list's moreAvailable, kept while a search replaces it. */
	private boolean listMoreAvailable=true;
	/**
	 * A non-empty value makes loadData run VideoSearch instead of the type-based request.
	 */
	private String searchQuery="";
	private String localSearchQuery="";
	private boolean firstLoad=true;
	/**
	 * The request in flight; loadData cancels it before starting another, and every callback
	 * resets it to null.
	 */
	private APIRequest currentRequest=null;
	/**
	 * A uid of 0 or Global.uid is treated as the current user's own list by the long-click menu
	 * and addVideo.
	 */
	private int uid;
	private int type;
	private int numLocal=0;
	/**
	 * When true, a tap returns the chosen video as the activity result and long taps show no menu.
	 */
	public boolean selectMode=false;
	/**
	 * Cell height computed by updateSizes and applied in getView; 0 until the first size change
	 * arrives.
	 */
	private int itemHeight=0;
	
	public static final int TYPE_USER=0;
	public static final int TYPE_WITH_USER=1;
	public static final int TYPE_FAVE=2;
	
	public static final int COMMENTS_REQ=700;
	
	public boolean searchHd=false;
	public int searchLength=0;
	/**
	 * Filled by the first successful showAlbums and reused afterwards.
	 */
	private Vector<VideoAlbum> albums=null;
	/**
	 * Album passed to VideoGet; 0 selects all videos.
	 */
	private int currentAlbum=0;
	private boolean needFullReload=true;
	
	/**
	 * uid and type are set before init, because init already calls loadData with them; the other
	 * constructors leave both at 0, meaning TYPE_USER with uid 0.
	 */
	public VideoListView(Context context, int uid, int type) {
		super(context);
		this.uid=uid;
		this.type=type;
		init();
	}
	
	public VideoListView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}
	
	public VideoListView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		init();
	}
	
	/**
	 * The big spinner starts visible and listWrap hidden; the first successful page crossfades
	 * them.
	 */
	private void init() {
		int p=Global.scale(7);
		footerView=new FrameLayout(getContext());
		// The footer spinner starts hidden and is shown by the loaders only while more pages
		// remain.
		final ProgressBar pb=new ProgressBar(getContext());		LayoutParams plp=new LayoutParams(Global.scale(30), Global.scale(30));
		plp.gravity=Gravity.CENTER;
		pb.setLayoutParams(plp);		pb.setVisibility(View.GONE);
		footerView.setPadding(p, p, p, p);		footerView.addView(pb);
		setBackgroundColor(0xff1a1a1a);
		list=new GridView(getContext());		list.setAdapter(adapter=new VideoAdapter());
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setCacheColorHint(0xff1a1a1a);
		list.setBackgroundColor(0xff1a1a1a);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		list.setHorizontalSpacing(Global.scale(4));
		list.setVerticalSpacing(Global.scale(4));
		list.setSelector(R.drawable.photo_album_selector);
		list.setDrawSelectorOnTop(true);
		list.setPadding(Global.scale(4), 0, Global.scale(4), 0);
		list.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		listWrap=new FrameLayout(getContext());				listWrap.addView(list);
		imgWrapper=new ListImageLoaderWrapper(new VideoImagesAdapter(), list, this);
		bigProgress=new ProgressBar(getContext());		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		LayoutParams pblp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pblp.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(pblp);		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
		emptyView=new TextView(getContext());	emptyView.setText(R.string.no_videos);
		emptyView.setTextAppearance(getContext(), R.style.EmptyTextView);
		emptyView.setTextColor(0x80ffffff);
		emptyView.setGravity(Gravity.CENTER);
		listWrap.addView(emptyView);
		// The grid shows emptyView by itself whenever the adapter count is zero.
		list.setEmptyView(emptyView);
		
		listWrap.setVisibility(View.GONE);
		addView(listWrap);
		
		loadData();
	}
	
	@Override
	public void onSizeChanged(final int w, int h, int oldw, int oldh){
		// Deferred with post so the grid's column count and cell height are changed after the
		// size-change callback returns rather than inside it.
		post(new Runnable(){
			@Override
			public void run(){
				updateSizes(w);
			}
		});
	}
	
	/**
	 * Example, assuming scale(350) gives 700 and scale(4) gives 8: a width of 1080 gives
	 * 1080/700≈1.54, rounded to 2 columns, and a cell height of (540-8)/2=266, so each cell is
	 * about twice as wide as tall.
	 */
	private void updateSizes(int sw){
		int maxColWidth=Global.scale(350);
		float ratio=2;
		// Rounds to the nearest whole column count, at least 1, so columns can end up somewhat
		// wider or narrower than maxColWidth.
		int cols=Math.max(1, Math.round((float)sw/maxColWidth));
		list.setNumColumns(cols);
		// sw/cols is integer division; the spacing is subtracted before halving.
		itemHeight=Math.round((sw/cols-Global.scale(4))/ratio);
	}
	
	/**
	 * Albums are fetched once; on failure nothing is shown and albums stays null, so the next call
	 * tries again.
	 */
	public void showAlbums(){
		if(albums!=null)
			doShowAlbums();
		else
			new VideoGetAlbums(uid).setCallback(new VideoGetAlbums.Callback(){
				@Override
				public void success(List<VideoAlbum> albums){
					VideoListView.this.albums=new Vector<VideoAlbum>();
					VideoListView.this.albums.addAll(albums);
					doShowAlbums();
				}
				
				@Override
				public void fail(int ecode, String emsg){}
			}).wrapProgress(getContext()).exec(this);
	}
	
	/**
	 * Requires albums to be non-null, and it is only reached after showAlbums has filled it.
	 */
	public void doShowAlbums(){
		String[] items=new String[albums.size()+1];
		items[0]=getResources().getString(R.string.all_videos);
		for(int i=0; i<albums.size(); i++)
			items[i+1]=albums.get(i).title;
		new VKAlertDialog.Builder(getContext()).setTitle(R.string.playlists).setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The first item is "all videos"
				which--;
				// After the decrement, -1 is the "all videos" entry; picking the third item (which
				// 2) selects albums.get(1).
				if(which==-1)
					currentAlbum=0;
				else
					currentAlbum=albums.get(which).id;
				// Both vectors are cleared so the next loadData starts at offset 0 for the new
				// album.
				videos.clear();
				listVideos.clear();
				updateList();
				// listWrap is left visible here, so the loader's crossfade does not run and the
				// grid just refills.
				bigProgress.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				footerView.getChildAt(0).setVisibility(View.GONE);
				loadData();
			}
		}).show();
	}
	
	public void setAlbum(int id){
		currentAlbum=id;
		// Albums belong to the user listing, so choosing one forces TYPE_USER.
		type=TYPE_USER;
		videos.clear();
		listVideos.clear();
		updateList();
		bigProgress.setVisibility(View.VISIBLE);
		listWrap.setVisibility(View.GONE);
		footerView.getChildAt(0).setVisibility(View.GONE);
		loadData();
	}
	
	public void setType(int type){
		this.type=type;
		videos.clear();
		listVideos.clear();
		updateList();
		bigProgress.setVisibility(View.VISIBLE);
		listWrap.setVisibility(View.GONE);
		footerView.getChildAt(0).setVisibility(View.GONE);
		loadData();
	}
	
	/**
	 * The offset is always videos.size(), so each call fetches the page after what is already
	 * shown; search pages hold 20 items and the others 50. A search returns early, and a type
	 * outside the three constants starts no request.
	 */
	public void loadData(){
		if(currentRequest!=null)
			currentRequest.cancel();
		if(searchQuery.length()>0){
			dataLoading=true;
			// Search results go into videos only, leaving listVideos as the saved list.
			currentRequest=new VideoSearch(searchQuery, videos.size(), 20, searchHd, searchLength).setCallback(new VideoSearch.Callback(){
				public void success(Vector<VideoFile> videos){
					VideoListView.this.videos.addAll(videos);
					updateList();
					dataLoading=false;
					if(listWrap.getVisibility()==GONE){
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(listWrap, true, 300);
					}
					// The search callback gets no total, so paging continues for as long as a page
					// comes back non-empty.
					moreAvailable=videos.size()>0;
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					currentRequest=null;
				}

				public void fail(int ecode, String emsg){
					currentRequest=null;
					// Clearing dataLoading lets the next scroll to the end retry the same offset.
					dataLoading=false;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					
				}
			}).exec(this);
			return;
		}
		if(type==TYPE_USER){
			dataLoading=true;
			currentRequest=new VideoGet(uid, videos.size(), 50, currentAlbum).setCallback(new VideoGet.Callback(){
				@Override
				public void success(int total, Vector<VideoFile> videos){
					VideoListView.this.videos.addAll(videos);
					listVideos.addAll(videos);
					updateList();
					dataLoading=false;
					// Paging continues while a page came back non-empty and the server total is
					// still above what has been collected.
					moreAvailable=videos.size()>0 && (total > VideoListView.this.videos.size());
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					// Only the first page of a fresh load finds listWrap hidden and crossfades it
					// in.
					if(listWrap.getVisibility()==GONE){
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(listWrap, true, 300);
					}
					currentRequest=null;
				}
				
				public void fail(int ecode, String emsg){
					dataLoading=false;
					currentRequest=null;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}
		if(type==TYPE_WITH_USER){
			dataLoading=true;
			// Same paging as TYPE_USER, but without an album filter.
			currentRequest=new VideoGetUserVideos(uid, videos.size(), 50).setCallback(new VideoGetUserVideos.Callback(){
				@Override
				public void success(int total, Vector<VideoFile> videos){
					VideoListView.this.videos.addAll(videos);
					listVideos.addAll(videos);
					updateList();
					dataLoading=false;
					moreAvailable=videos.size()>0 && (total > VideoListView.this.videos.size());
					Log.i("vk", "More available = "+moreAvailable);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(listWrap.getVisibility()==GONE){
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(listWrap, true, 300);
					}
					currentRequest=null;
				}
				
				public void fail(int ecode, String emsg){
					dataLoading=false;
					currentRequest=null;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}
		if(type==TYPE_FAVE){
			dataLoading=true;
			// Faves take no uid; the owner of the view does not affect this request.
			currentRequest=new FaveGetVideos(videos.size(), 50).setCallback(new FaveGetVideos.Callback(){
				public void success(int total, Vector<VideoFile> videos){
					VideoListView.this.videos.addAll(videos);
					listVideos.addAll(videos);
					updateList();
					dataLoading=false;
					moreAvailable=videos.size()>0 && (total > VideoListView.this.videos.size());
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(listWrap.getVisibility()==GONE){
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(listWrap, true, 300);
					}
					currentRequest=null;
				}
				
				public void fail(int ecode, String emsg){
					dataLoading=false;
					currentRequest=null;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}
	}
	
	/**
	 * Posted so the adapter is notified on the view's thread after the vectors change; the image
	 * wrapper is then asked to update thumbnails for the new data.
	 */
	private void updateList(){
		post(new Runnable(){
			@Override
			public void run(){
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
			}
		});
	}

	@Override
	public void onScrolledToLastItem(){
		// The size check keeps an empty grid from paging; first pages come from init and the reset
		// methods instead.
		if(!dataLoading && moreAvailable && videos.size()>0)
			loadData();
	}

	@Override
	public void onScrollStarted(){
	}

	@Override
	public void onScrollStopped(){
	}

	@Override
	public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
		// The context must be an Activity; the video goes back as the Parcelable extra "video"
		// with RESULT_OK and the activity finishes.
		if(selectMode){			Activity a=(Activity)getContext();			Intent intent=new Intent();			intent.putExtra("video", (android.os.Parcelable)videos.get(pos));			a.setResult(Activity.RESULT_OK, intent);			a.finish();		}else{ 
			// Search results open straight in the player, while list items open as a comments
			// post.
			if(searchQuery!=null && searchQuery.length()>0){
				Intent intent;
				intent=new Intent(getContext(), NewVideoPlayerActivity.class);
				intent.putExtra("file", (android.os.Parcelable)videos.get(pos));
				getContext().startActivity(intent);
				return;
			}
			openVideoComments(videos.get(pos));
		}
	}	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> aview, View view, int pos, long id){
		// Returning false leaves the long press unhandled, so faves and select mode get no menu.
		if(type == TYPE_FAVE || selectMode)
			return false;
		if(pos>=0 && pos<videos.size()){
			final VideoFile vf=videos.get(pos);
			// Search results and another user's list offer "add" in slot 1; the current user's own
			// list offers "delete" there instead.
			if(searchQuery.length()>0 || (uid!=0 && uid!=Global.uid)){
				new VKAlertDialog.Builder(getContext()).setItems(new String[]{
					getResources().getString(R.string.comments),
						getResources().getString(R.string.add)
				}, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case 0:
							openVideoComments(vf);
							break;
						case 1:
							addVideo(vf);
							break;
						}
					}
				}).show();
			}else					
				new VKAlertDialog.Builder(getContext()).setItems(new String[]{
					getResources().getString(R.string.comments),
						getResources().getString(R.string.delete)
				}, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case 0:
							openVideoComments(vf);
							break;
						case 1:
							deleteVideo(vf);
							break;
						}
					}
				}).show();
			return true;
		}
		return false;
	}
	
	/**
	 * Name and photo for the post header come from shared preferences for the current user
	 * (defaults "DELETED" and ""), then from the file's ownerName, and only otherwise from a
	 * GetUserNameAndPhoto request shown with a progress dialog.
	 */
	private void openVideoComments(final VideoFile vf){
		if(vf.oid==Global.uid){
			SharedPreferences prefs=getContext().getSharedPreferences((String)null, Context.MODE_PRIVATE);
			doOpenComments(prefs.getString("username", "DELETED"), prefs.getString("userphoto", ""), vf);
			return;
		}
		if(vf.ownerName!=null){			doOpenComments(vf.ownerName, vf.ownerPhoto, vf);			return;		}		new GetUserNameAndPhoto(vf.oid).setCallback(new GetUserNameAndPhoto.Callback(){			@Override			public void success(String name, String photo) {				doOpenComments(name, photo, vf);			}						@Override			public void fail(int ecode, String emsg) {				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();			}		}).wrapProgress(getContext()).exec(this);
	}
	
	public void globalSearch(String q){
		// The list's flag is saved only when entering a search from the list, so a second search
		// in a row does not overwrite it with the first search's flag.
		if(searchQuery.length()==0)
			listMoreAvailable=moreAvailable;
		searchQuery=q;
		// Only videos is cleared; listVideos keeps the list for localSearch.
		videos.clear();
		listWrap.setVisibility(GONE);
		bigProgress.setVisibility(View.VISIBLE);			
		loadData();
	}
	
	/**
	 * Wraps the video in a NewsEntry with the video as its attachment and the video id as postID,
	 * then opens it in PostViewFragment.
	 */
	private void doOpenComments(String name, String photo, VideoFile vf){
		NewsEntry e=new NewsEntry();
		e.attachments.add(new VideoAttachment(vf));
		e.text=Global.replaceMentions(vf.descr);
		e.displayablePreviewText=e.text;
		e.time_l=vf.date;
		e.time=Global.langDate(getResources(), e.time_l);
		e.postID=vf.vid;
		e.userID=e.ownerID=vf.oid;
		e.type=2;
		e.flags|=2;
		e.userName=name;
		e.userPhotoURL=photo;
		Bundle args=new Bundle();
		args.putParcelable("entry", e);
		Navigate.to("PostViewFragment", args, (Activity)getContext());
	}
	
	private void deleteVideo(final VideoFile vf){
		new VKAlertDialog.Builder(getContext()).setMessage(R.string.delete_video_confirm).setTitle(R.string.delete_video).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
					doDeleteVideo(vf);
			}
		}).setNegativeButton(R.string.no, null).show();
	}
	
	/**
	 * On success the item is dropped from both vectors, so it stays gone after a search ends.
	 */
	private void doDeleteVideo(final VideoFile vf){
		new WallDelete(vf.oid, vf.vid, 2).setCallback(new WallDelete.Callback(){
			public void success(){
				removeItem(vf.oid, vf.vid);
			}
			
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}
	
	/**
	 * Stops at the first match; the break also ends the for-each right after removal, before the
	 * iterator would run over the changed vector.
	 */
	public void removeItem(int oid, int vid){
		for(VideoFile f:videos){
			if(f.oid==oid && f.vid==vid){
				videos.remove(f);
				listVideos.remove(f);
				updateList();
				break;
			}
		}
	}
	
	private void addVideo(final VideoFile vf){
		new VideoAdd(vf.oid, vf.vid).setCallback(new VideoAdd.Callback(){
			public void success(){

				// Only the current user's own list gains the video, by appending to listVideos, so
				// it shows once a search ends; the visible videos are left alone.
				if(type==TYPE_USER && (uid==0 || uid==Global.uid))
					listVideos.add(vf);
				Toast.makeText(getContext(), getResources().getString(R.string.video_added, vf.title), Toast.LENGTH_SHORT).show();
			}
			
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actID, KeyEvent event) {
		// Editor actions from the soft keyboard can arrive with a null event, and for key events
		// only the press counts, so the release does not run a second search.
		if(event==null || event.getAction()==KeyEvent.ACTION_DOWN){
			String sq=view.getText().toString();
			// An unchanged query does nothing; any change resets the grid and starts from offset
			// 0.
			if(!sq.equals(searchQuery)){
				searchQuery=sq;
				numLocal=0;
				footerView.getChildAt(0).setVisibility(View.GONE);
				videos.clear();
				// Clearing the query restores listVideos locally without a request; a search still
				// running is dropped.
				if(sq.length()==0){
					if(currentRequest!=null)
						currentRequest.cancel();
					currentRequest=null;
					dataLoading=false;
					videos.addAll(listVideos);
					updateList();
				}else{
					updateList();
					emptyView.setVisibility(View.GONE);
					bigProgress.setVisibility(View.VISIBLE);
					loadData();
				}
				
				// The keyboard is hidden only when the query changed.
				InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		// Always consumes the action.
		return true;
	}
	
	/**
	 * Ends a search (the hosts pass an empty query): the list loaded before it is shown again.
	 */
	public void localSearch(String q){
		// A no-op unless a search is active; the q argument is not read.
		if(searchQuery.length()==0)
			return;
		if(currentRequest!=null)
			currentRequest.cancel();
		currentRequest=null;
		dataLoading=false;
		searchQuery="";
		videos.clear();
		videos.addAll(listVideos);
		// Restores the flag saved by globalSearch so paging of the list resumes where it stopped.
		moreAvailable=listMoreAvailable;
		updateList();
		// An empty list, for instance when a search began before the first page arrived, is loaded
		// from offset 0 instead of shown empty.
		if(videos.size()==0){
			loadData();
		}else{
			bigProgress.setVisibility(View.GONE);
			listWrap.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Counts the saved list, not the search results currently in the grid.
	 */
	public int getCount(){
		return listVideos.size();
	}
	public void invalidateList(){
		postDelayed(new Runnable(){
			@Override
			public void run(){
				adapter.notifyDataSetInvalidated();
			}
		}, 10);
	}
	
	/**
	 * Builds cells from videos; items are not exposed through getItem, and ids are the positions.
	 */
	private class VideoAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return videos.size();
		}
		
		@Override
		public Object getItem(int arg0){
			return null;
		}
		
		@Override
		public long getItemId(int pos){
			return pos;
		}
		
		@Override
		public View getView(int pos, View conv, ViewGroup group){
			// The play icon is attached only when a cell is first inflated; recycled cells keep
			// it.
			if(conv==null){
				conv=inflate(getContext(), R.layout.video_list_item, null);
				Drawable d=getResources().getDrawable(R.drawable.ic_video_list_play);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				((TextView)conv.findViewById(R.id.album_qty)).setCompoundDrawables(d, null, null, null);
				((TextView)conv.findViewById(R.id.album_qty)).setCompoundDrawablePadding(Global.scale(5));
			}
			// Height is reapplied on every bind because updateSizes can change itemHeight after a
			// cell was created.
			conv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			// An empty VideoFile is bound if pos falls outside videos, so the cell still renders.
			VideoFile v=new VideoFile();
			try{
				v=videos.get(pos);
			}catch(Exception x){}
			
			String d;
			// Example: 3725 seconds gives 1:02:05 and 125 gives 2:05; exactly 3600 takes the short
			// form, 60:00.
			if(v.duration>3600)
				d=String.format("%d:%02d:%02d", v.duration/3600, (v.duration%3600)/60, v.duration%60);
			else
				d=String.format("%d:%02d", v.duration/60, v.duration%60);
			((TextView)conv.findViewById(R.id.album_title)).setText(v.title);
			((TextView)conv.findViewById(R.id.album_qty)).setText(d);
			((TextView)conv.findViewById(R.id.album_title)).setTypeface(Global.getRobotoLight());
			((TextView)conv.findViewById(R.id.album_qty)).setTypeface(Global.getRobotoLight());
			
			// A recycled cell is cleared when the thumbnail is not cached, so it does not keep
			// another video's image until imageLoaded fills it.
			if(imgWrapper.isAlreadyLoaded(v.urlBigThumb))
				((ImageView)conv.findViewById(R.id.album_thumb)).setImageBitmap(imgWrapper.get(v.urlBigThumb));
			else
				((ImageView)conv.findViewById(R.id.album_thumb)).setImageBitmap(null);
			return conv;
		}
	}
	
	/**
	 * Gives the image loader one big thumbnail URL per video in videos.
	 */
	private class VideoImagesAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount(){
			return videos.size();
		}

		@Override
		public int getImageCountForItem(int item){
			return 1;
		}
		
		@Override
		public String getImageURL(int item, int image){
			// Returns null for positions that no longer exist, for example after the vector was
			// cleared.
			try{
				if(item<videos.size())
					return videos.get(item).urlBigThumb;
			}catch(Exception x){}
			return null;
		}

		@Override
		public void imageLoaded(final int item, int image, final Bitmap bitmap){
			// Bitmaps for items scrolled off screen are dropped; getView picks them up from the
			// wrapper's cache when the cell is bound again.
			if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition())
				return;
			post(new Runnable(){
				public void run(){
					// The child index is the offset from the first visible position, e.g. item 12
					// with first visible 10 is child 2; it is recomputed inside run because
					// scrolling may have moved the grid since the check.
					View v=list.getChildAt(item-list.getFirstVisiblePosition());
					if(v!=null && v.findViewById(R.id.album_thumb)!=null){	
						((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(bitmap);
					}
				}
			});
		}
		
	}
}
