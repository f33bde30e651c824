/*
 * Shows a user's or community's photo albums as a grid, with a spinner while loading and a centred
 * text for "no albums" or an error. onActivate loads the list once through PhotosGetAlbums and
 * appends it to the albums vector. The grid adapter and the cover-image adapter both read that one
 * vector by position, so they stay in step. Taps and the long-press menu go out through callback,
 * and addOrReplace and remove edit the vector and refresh both through updateList. The column
 * count and item height are recomputed from the width on each size change.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidnmw5.api.PhotoAlbum;
import com.syvitix.androidnmw5.api.PhotosGetAlbums;
import com.syvitix.androidnmw5.data.Groups;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;

import java.util.Vector;

public class PhotoAlbumsView extends FrameLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Receives open, edit and delete requests; while it is null, taps and menu choices do nothing.
	 */
	public AlbumActionsCallback callback;
	
	private GridView list;
	private ProgressBar progress;
	private TextView noAlbumsView;
	
	/**
	 * Backs both adapters by index, so a grid position is always an index into this vector.
	 */
	private Vector<PhotoAlbum> albums=new Vector<PhotoAlbum>();
	private PhotoAlbumsAdapter adapter;
	/**
	 * Set before the request starts, so a second onActivate does not start a second load; reset on
	 * failure so the next onActivate retries.
	 */
	private boolean loaded=false;
	private ListImageLoaderWrapper imgLoader;
	private int uid;
	/**
	 * Row height in pixels for grid items; stays 0 until the first size change.
	 */
	private int itemHeight = 0;
	private String userName;
	
	public PhotoAlbumsView(Context context, int _uid, String _userName){
		super(context);
		uid=_uid;
		userName=_userName;
		init();
	}
	
	/**
	 * The layout-inflation constructors leave uid at 0 and userName null.
	 */
	public PhotoAlbumsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhotoAlbumsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		setBackgroundColor(0xff1a1a1a);
		list=new GridView(getContext());
		list.setAdapter(adapter=new PhotoAlbumsAdapter());
		list.setCacheColorHint(0xff1a1a1a);
		list.setBackgroundColor(0xff1a1a1a);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		list.setHorizontalSpacing(Global.scale(4));
		list.setVerticalSpacing(Global.scale(4));
		list.setSelector(R.drawable.photo_album_selector);
		list.setDrawSelectorOnTop(true);
		list.setPadding(Global.scale(4), 0, Global.scale(4), 0);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Long-press edit/delete is enabled for the current user's albums (uid equal to
		// Global.uid, or 0) and for a community's, where onItemLongClick checks that the user
		// runs it.
		if(uid==Global.uid || uid==0 || uid<0) list.setOnItemLongClickListener(this);
		addView(list);
		imgLoader=new ListImageLoaderWrapper(new AlbumCoversAdapter(), list, null);
		
		progress=new ProgressBar(getContext());
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		LayoutParams lp=new LayoutParams(Global.scale(40), Global.scale(40));
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		addView(progress);
		
		noAlbumsView=new TextView(getContext());
		noAlbumsView.setTextColor(0xff777777);
		noAlbumsView.setText(R.string.no_albums);
		noAlbumsView.setTextSize(17);
		noAlbumsView.setGravity(Gravity.CENTER);
		noAlbumsView.setVisibility(GONE);
		LayoutParams lparams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparams.gravity=Gravity.CENTER;
		noAlbumsView.setLayoutParams(lparams);
		addView(noAlbumsView);
	}
	
	public void onActivate(){
		if(!loaded) loadData();
	}
	
	public void onDeactivate(){}
	
	@Override
	public void onSizeChanged(final int w, int h, int oldw, int oldh) {
		post(new Runnable(){
			@Override
			public void run(){
				updateSizes(w);
			}
		});
	}
	
	/**
	 * Assuming Global.scale(350) gives 350 and Global.scale(4) gives 4, a width of 1080 gives
	 * round(3.09)=3 columns, then (1080/3 - 4)/1.5 = 237 for the height.
	 */
	private void updateSizes(int sw){
		float maxW=Global.scale(350);
		float ratio=1.5f;
		int colCount=Math.max(1, Math.round(sw/maxW));
		list.setNumColumns(colCount);
		itemHeight=Math.round(((sw/colCount)-Global.scale(4))/ratio);
	}
	
	private void loadData(){
		loaded=true;
		progress.setVisibility(VISIBLE);
		(new PhotosGetAlbums(uid)).setCallback(new PhotosGetAlbums.Callback(){
			public void success(Vector<PhotoAlbum> _albums){
				for(PhotoAlbum a:_albums){
					// The album with id -9000 gets a title built from userName.
					if(a.id==-9000){
						a.title=getResources().getString(R.string.user_photos_title, userName);
					}
				}
				// Appends without clearing, so the albums vector keeps any albums added earlier by
				// addOrReplace.
				albums.addAll(_albums);
				progress.setVisibility(GONE);
				noAlbumsView.setText(R.string.no_albums);
				updateList();
			}
			public void fail(int ecode, String emsg){
				loaded=false;
				progress.setVisibility(GONE);
				noAlbumsView.setText(R.string.error);
				updateList();
			}
		}).exec(this);
	}
	
	private void updateList(){
		// Visibility and adapter changes are posted to the view's queue. Cover loading waits a
		// further 200 ms, giving the grid time to lay out its new children first.
		post(new Runnable(){
			public void run(){
				noAlbumsView.setVisibility(albums.size()==0 ? VISIBLE : GONE);
				adapter.notifyDataSetChanged();
				postDelayed(new Runnable(){
					public void run(){
						imgLoader.updateImages();
					}
				}, 200);
			}
		});
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		PhotoAlbum a=albums.get(pos);
		if(callback!=null) callback.openAlbum(a);
	}
	
	/**
	 * Matches by id: the first album with the same id is replaced in place, otherwise the album is
	 * appended at the end.
	 */
	public void addOrReplace(PhotoAlbum album){
		for(int i=0;i<albums.size();i++){
			if(albums.get(i).id==album.id){
				albums.set(i, album);
				updateList();
				return;
			}
		}
		albums.add(album);
		updateList();
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
		PhotoAlbum a=albums.get(pos);
		// Albums with negative ids, and those of a community the user does not run, get no menu.
		// Returning false leaves the long press unconsumed.
		if(a.id<0 || (uid<0 && !Groups.isGroupAdmin(-uid))){
			return false;
		}
		VKAlertDialog.Builder bld=new VKAlertDialog.Builder(getContext());
		// Item order fixes the meaning of which: 0 edits, 1 deletes. The captured pos is looked up
		// in albums again only when the user picks an item.
		bld.setItems(new String[]{getResources().getString(R.string.edit), getResources().getString(R.string.delete)}, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int which){
				switch(which){
				case 0:
					editAlbum(pos);
					break;
				case 1:
					deleteAlbum(pos);
					break;
				}
			}
		});
		bld.show();
		return true;
	}
	
	private void editAlbum(int pos){
		if(callback!=null) callback.editAlbum(albums.get(pos));
	}
	
	private void deleteAlbum(int pos){
		if(callback!=null) callback.deleteAlbum(albums.get(pos).id);
	}

	/**
	 * Removes only the first album with that id; an unknown id changes nothing and triggers no
	 * refresh.
	 */
	public void remove(int id){
		for(int i=0;i<albums.size();i++){
			if(albums.get(i).id==id){
				albums.remove(i);
				updateList();
				break;
			}
		}
	}
	
	/**
	 * Gives the image loader one cover per album, namely its thumbURL.
	 */
	private class AlbumCoversAdapter extends ListImageLoaderAdapter{
		public int getItemCount(){
			return albums.size();
		}
		public int getImageCountForItem(int item){
			return 1;
		}
		public String getImageURL(int item, int image){
			return albums.get(item).thumbURL;
		}
		public void imageLoaded(final int item, int image, final Bitmap bitmap){
			// Covers for albums that are off screen are dropped here; getView takes them from the
			// loader's cache later.
			if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition()) return;
			post(new Runnable(){
				public void run(){
					// Grid children cover only the visible rows, so the child index is item minus
					// the first visible position: with first visible 6, item 8 is child 2. The
					// null check covers a child that is gone by the time this runs.
					View child=list.getChildAt(item-list.getFirstVisiblePosition());
					if(child!=null){
						((ImageView)child.findViewById(R.id.album_thumb)).setImageBitmap(bitmap);
					}
				}
			});
		}
	}
	
	private class PhotoAlbumsAdapter extends BaseAdapter{

		public int getCount() {
			return albums.size();
		}

		public Object getItem(int position) {
			// Positions are the item ids; callers read albums directly instead of using getItem.
			return null;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View view, ViewGroup parent) {
			if(view==null){
				// Fonts are set only on a freshly inflated view; a recycled view keeps them.
				view=LayoutInflater.from(getContext()).inflate(R.layout.photoalbums_item, null);
				((TextView)view.findViewById(R.id.album_title)).setTypeface(Global.getRobotoLight());
				((TextView)view.findViewById(R.id.album_qty)).setTypeface(Global.getRobotoLight());
			}
			
			// The height is reapplied on every bind, so recycled views pick up a new itemHeight
			// after a resize.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			
			PhotoAlbum a=albums.get(pos);
			((TextView)view.findViewById(R.id.album_title)).setText(a.title);
			((TextView)view.findViewById(R.id.album_qty)).setText(a.numPhotos>0 ? Global.langPlural(R.array.album_numphotos, a.numPhotos, getResources()) : getResources().getString(R.string.no_photos));
			// Uses a cover that is already cached, or else a black placeholder that imageLoaded
			// replaces when the download finishes.
			if(imgLoader.isAlreadyLoaded(a.thumbURL)){
				((ImageView)view.findViewById(R.id.album_thumb)).setImageBitmap(imgLoader.get(a.thumbURL));
			}else{
				((ImageView)view.findViewById(R.id.album_thumb)).setImageDrawable(new ColorDrawable(0xFF000000));
			}
			return view;
		}
		
	}
	
	public interface AlbumActionsCallback{
		public void openAlbum(PhotoAlbum album);
		public void editAlbum(PhotoAlbum album);
		public void deleteAlbum(int id);
	}

	public void invalidateList(){
		// Invalidates the grid 10 ms later.
		postDelayed(new Runnable(){
			public void run(){
				adapter.notifyDataSetInvalidated();
			}
		}, 10);
	}
	
}
