/*
 * Shows a full-screen photo pager in which the user swipes through photos, likes them, reads tags,
 * opens comments, saves, copies, sends or deletes them. onAttach reads the arguments, builds the
 * whole view tree and wires PhotoView to a PhotoAdapter, whose PhotoLoader objects fetch bitmaps
 * through ImageCache. Every swipe goes through onPositionChanged, which sets curPhoto, the shared
 * pointer that the menu, the bottom bar, likes and tags all act on. From there it fetches missing
 * photo info and pages in more photos through loadMore. The photos list is shared with the
 * adapter, so items appended by network callbacks show up at once through getCount.
 */
package com.syvitix.androidnmw5.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.ImageCache;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Navigate;
import com.syvitix.androidnmw5.NetworkStateReceiver;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.Photo;
import com.syvitix.androidnmw5.PhotoAttachment;
import com.syvitix.androidnmw5.PhotoTag;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.RepostActivity;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKAlertDialog;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.FaveGetPhotos;
import com.syvitix.androidnmw5.api.GetFullPhotoList;
import com.syvitix.androidnmw5.api.PhotosCopy;
import com.syvitix.androidnmw5.api.PhotosDelete;
import com.syvitix.androidnmw5.api.PhotosGet;
import com.syvitix.androidnmw5.api.PhotosGetAll;
import com.syvitix.androidnmw5.api.PhotosGetInfo;
import com.syvitix.androidnmw5.api.PhotosGetTags;
import com.syvitix.androidnmw5.api.PhotosGetUserPhotos;
import com.syvitix.androidnmw5.api.WallLike;
import com.syvitix.androidnmw5.data.Friends;
import com.syvitix.androidnmw5.ui.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PhotoViewerFragment extends SherlockFragment implements PhotoView.NavigationListener, PhotoView.DismissListener, PhotoView.ZoomListener {

	/**
	 * Thumbnail handed over by the opening screen, shown while the first image loads; it is set
	 * back to null once the photo list is settled.
	 */
	public static Bitmap sharedThumb=null; // Caution! May cause leak
	/**
	 * Static hand-off list, read only when the "shared_list" argument is present; its items are
	 * copied into photos rather than kept as the same list.
	 */
	public static ArrayList<Photo> sharedList;
	
	private ArrayList<Photo> photos=new ArrayList<Photo>();
	private String title;
	private View buttonBar;
	/**
	 * Server-side photo count; 0 means unknown, and the position counter then falls back to
	 * photos.size().
	 */
	private int total=0;
	/**
	 * A nonzero allUid or aid turns on paging in onPositionChanged and picks which request
	 * loadMore sends.
	 */
	private int allUid=0;
	private FrameLayout contentView;
	private int aid=0;
	private int aoid=0;
	/**
	 * Guards loadMore so that only one page request runs at a time; each success and fail callback
	 * clears it.
	 */
	private boolean dataLoading=false;
	private PhotoView photoView;
	private Photo curPhoto;
	private int maxLikePhotos;
	private int maxLikeVisible;
	private boolean liking;
	/**
	 * Stays false while a feed entry's full photo list is still being fetched; until then the
	 * adapter's getThumb returns only sharedThumb.
	 */
	private boolean loaded=false;
	private boolean descrVisible=true;
	
	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_grey_transparent));
		// Every argument is read here rather than in onCreate, so photos and curPhoto must be set
		// before the views below are built and positioned.
		if(getArguments().containsKey("title")){
			title=getArguments().getCharSequence("title").toString();
			act.setTitle(title);
		}
		if(getArguments().containsKey("all_uid")){
			allUid=getArguments().getInt("all_uid");
			total=getArguments().getInt("total");
		}
		if(getArguments().containsKey("aid")){
			aid=getArguments().getInt("aid");
			aoid=getArguments().getInt("oid");
			total=getArguments().getInt("total");
		}
		// Three sources: a complete "list", the static sharedList, or a partial "list" from a feed
		// entry that is then completed over the network.
		if(getArguments().containsKey("list") && !getArguments().containsKey("feed_entry")){
			photos=getArguments().getParcelableArrayList("list");
			curPhoto=photos.get(getArguments().getInt("position", 0));
			loaded=true;
		}else if(getArguments().containsKey("shared_list")){
			photos.addAll(sharedList);
			curPhoto=photos.get(getArguments().getInt("position", 0));
			loaded=true;
		}else{
			photos=getArguments().getParcelableArrayList("list");
			curPhoto=photos.get(getArguments().getInt("position", 0));
			NewsEntry e=getArguments().getParcelable("feed_entry");
			new GetFullPhotoList(e)
			.setCallback(new GetFullPhotoList.Callback() {
				
				@Override
				public void success(ArrayList<Photo> photos) {
					// Drops fetched photos that match an already shown one by id and owner, then
					// puts the old ones in front so the current position stays valid. Example:
					// shown [A,B], fetched [A,B,C,D] gives [C,D] and then [A,B,C,D].
					ArrayList<Photo> oldPhotos=PhotoViewerFragment.this.photos;
					for(Photo op:oldPhotos){
						for(Photo p:photos){
							if(p.id==op.id && p.ownerID==op.ownerID){
								photos.remove(p);
								break;
							}
						}
					}
					photos.addAll(0, oldPhotos);
					int pos=getArguments().getInt("position", 0);
					sharedThumb=null;
					PhotoViewerFragment.this.photos=photos;
					onPositionChanged(pos);
					showControls(true, true);
					loadUsers();
					loaded=true;
					// Paging was disabled in the feed-entry case below and is turned on again only
					// once the full list is in place.
					photoView.setEnabled(true);
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}).exec(act);
		}
		buttonBar=View.inflate(act, R.layout.photo_viewer_bottom, null);
		contentView=new FrameLayout(act);
		photoView=new PhotoView(act);
		contentView.addView(photoView);
		contentView.addView(photoView.getOverlayView());
		contentView.addView(buttonBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		photoView.setNavigationListener(this);
		photoView.setDismissListener(this);
		photoView.setZoomListener(this);
		if(photos.size()>0){
			Photo photo=photos.get(getArguments().getInt("position", 0));
			// The second argument tells PhotoView whether the current photo's image is missing
			// from the cache, using the same URL choice as PhotoLoader.
			photoView.setThumb(sharedThumb, !ImageCache.isInCache(useSmall ? photo.getImage('x').url : photo.getImage('y', 'x').url));
		}else{
			photoView.setThumb(sharedThumb, true);
		}
		// The activity's own transition is turned off so that the zoom-in from the photo's
		// on-screen bounds in the previous screen is the only animation seen.
		if(curPhoto!=null && curPhoto.viewBounds!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getActivity().overridePendingTransition(0, 0);
			photoView.animateIn(curPhoto.viewBounds, curPhoto.viewClipTop);
		}		
		photoView.setAdapter(new PhotoAdapter());
		// Feed-entry case: controls stay hidden and swiping stays disabled until GetFullPhotoList
		// succeeds.
		if((!getArguments().containsKey("list") && !getArguments().containsKey("shared_list")) || getArguments().containsKey("feed_entry")){
			showControls(false, false);
			photoView.setEnabled(false);
			photoView.setPosition(getArguments().getInt("position", 0));
		}else{
			photoView.setPosition((getArguments().getInt("position", 0)));
			onPositionChanged(getArguments().getInt("position", 0));
			sharedThumb=null;
			showControls(false, false);
			// The controls fade in 200 ms after opening rather than at once.
			photoView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showControls(true, true);					
				}
			}, 200);
		}
		loadUsers();
		buttonBar.findViewById(R.id.photo_viewer_comments).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Wraps the current photo in a NewsEntry so that the post view can show its
				// comments; the counts and flags come from whatever info has been loaded so far.
				final NewsEntry e=new NewsEntry();
				e.type=1;
				e.postID=curPhoto.id;
				e.ownerID=curPhoto.ownerID;
				e.userID=curPhoto.userID;
				e.attachments.add(new PhotoAttachment(curPhoto));
				e.text=Global.replaceMentions(curPhoto.descr);
				e.displayablePreviewText=e.text;
				e.time_l=curPhoto.date;
				e.numLikes=curPhoto.nLikes;
				e.numComments=curPhoto.nComments;
				if(curPhoto.user!=null){
					e.userName=curPhoto.user.fullName;
					e.userPhotoURL=curPhoto.user.photo;
				}
				// 8: liked, 2: can comment
				e.flag(8, curPhoto.isLiked);
				e.flag(2, curPhoto.canComment);
				Bundle args=new Bundle();
				args.putParcelable("entry", e);
				args.putBoolean("photo_viewer", true);
				Navigate.to("PostViewFragment", args, getActivity());
			}
		});
		buttonBar.findViewById(R.id.photo_viewer_likes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				like(curPhoto, !curPhoto.isLiked);
			}
		});
		buttonBar.findViewById(R.id.photo_viewer_tags).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTags();
			}
		});
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.requestFocus();
		photoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the photo toggles the action bar and the bottom bar together.
				showControls(buttonBar.getVisibility()!=View.VISIBLE, true);
			}
		});
		// Background color comes from the caller and defaults to white.
		photoView.setBgColor(getArguments().getInt("bg_color", Color.WHITE));
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.photo_viewer, menu);
		// Delete appears only for the user's own photos and save-to-album only for other people's;
		// onPositionChanged calls invalidateOptionsMenu so this runs again for each photo.
		menu.findItem(R.id.delete).setVisible(curPhoto!=null && curPhoto.ownerID==Global.uid);
		menu.findItem(R.id.save_to_album).setVisible(curPhoto!=null && curPhoto.ownerID!=Global.uid);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item checks are separate ifs rather than else-ifs, and the method reports every item
		// as handled.
		if(item.getItemId()==R.id.save)
			savePhoto();
		if(item.getItemId()==R.id.delete){
			new VKAlertDialog.Builder(getActivity()).setTitle(R.string.confirm).setMessage(R.string.delete_photo_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePhoto();
				}
			}).setNegativeButton(R.string.no, null).show();
		}
		if(item.getItemId()==R.id.copy_link){
			// Builds a link string from the owner id and photo id and puts it on the clipboard.
			String ln="http://vk.com/photo"+curPhoto.ownerID+"_"+curPhoto.id;
			ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Activity.CLIPBOARD_SERVICE); 
		    cm.setText(ln);
		    Toast.makeText(getActivity(), R.string.link_copied, Toast.LENGTH_SHORT).show();
		}
		if(item.getItemId()==R.id.send_to_friend){
			NewsEntry e=new NewsEntry();
			e.attachments=new ArrayList<>();
			e.attachments.add(new PhotoAttachment(curPhoto));
			e.type=1;
			Intent intent = new Intent(getActivity(), RepostActivity.class);
	        intent.putExtra("post", e);
	        intent.putExtra("msg", true);
	        startActivity(intent);
		}
		if(item.getItemId()==R.id.save_to_album){
			new PhotosCopy(curPhoto.ownerID, curPhoto.id, curPhoto.accessKey).setCallback(new PhotosCopy.Callback() {
				
				@Override
				public void success(int id) {
					Toast.makeText(getActivity(), R.string.saved_to_album, Toast.LENGTH_SHORT).show();					
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getActivity()).exec(contentView);
		}
		return true;
	}
	
	private void deletePhoto() {
		new PhotosDelete(curPhoto.ownerID, curPhoto.id).setCallback(new PhotosDelete.Callback() {
			
			@Override
			public void success() {
				// Broadcasts the album and photo id so that other screens can drop the photo, then
				// closes the viewer.
				Intent intent=new Intent("com.syvitix.androidnmw5.PHOTO_REMOVED");
				intent.putExtra("aid", curPhoto.albumID);
				intent.putExtra("pid", curPhoto.id);
				getActivity().sendBroadcast(intent);
				getActivity().finish();
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void savePhoto(){
		// The target folder is created first because both save paths below write into it.
		File dir=new File(Environment.getExternalStorageDirectory(), "VK");
		if(!dir.exists())
			dir.mkdirs();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			String url;
			// Takes the first size that exists in the order 'w', 'z', 'y', and falls back to 'x'.
			if(curPhoto.getImage('w')!=null)
				url=curPhoto.getImage('w').url;
			else if(curPhoto.getImage('z')!=null)
				url=curPhoto.getImage('z').url;
			else if(curPhoto.getImage('y')!=null)
				url=curPhoto.getImage('y').url;
			else
				url=curPhoto.getImage('x').url;
			if(url!=null){
				Uri uri=Uri.parse(url);
				// From Honeycomb on, the system DownloadManager fetches the file under its last
				// path segment and posts a notification when it completes.
				Request req=new Request(uri);
				req.setDestinationUri(Uri.fromFile(new File(dir, uri.getLastPathSegment())));
				req.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				req.allowScanningByMediaScanner();
				DownloadManager mgr=(DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				mgr.enqueue(req);
			}
		}else{
			// Older systems instead copy the cached image straight to the folder and then ask the
			// media scanner to index it as a JPEG.
			String url=curPhoto.getImage('y', 'x').url;
			ImageCache.save(url, new File(dir, Uri.parse(url).getLastPathSegment()).getAbsolutePath());
			Toast.makeText(getActivity(), R.string.photo_save_ok, Toast.LENGTH_SHORT).show();
			MediaScannerConnection.scanFile(getActivity(), new String[]{new File(dir, Uri.parse(url).getLastPathSegment()).getAbsolutePath()}, new String[]{"image/jpeg"}, null);
		}				
	}

	private void showTags() {
		// Tags are fetched only when the photo reports some but none are held yet; after they
		// arrive, later calls show them without another request.
		if(curPhoto.nTags>0 && curPhoto.tags.size()==0){
			new PhotosGetTags(curPhoto.ownerID, curPhoto.id)
			.setCallback(new PhotosGetTags.Callback() {
				@Override
				public void success(ArrayList<PhotoTag> tags) {
					curPhoto.tags=tags;
					doShowTags();
				}
					
				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(getActivity(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getActivity()).exec(getActivity());
		}else if(curPhoto.tags.size()>0){
			doShowTags();
		}else{
			Toast.makeText(getActivity(), R.string.photo_no_tags, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void doShowTags(){
		// Dialog items follow the order of curPhoto.tags, so the clicked index maps straight back
		// to its tag.
		String[] items=new String[curPhoto.tags.size()];
		for(int i=0;i<curPhoto.tags.size();i++){
			items[i]=curPhoto.tags.get(i).userName;
		}
		new VKAlertDialog.Builder(getActivity()).setTitle(R.string.tags).setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PhotoTag tag=curPhoto.tags.get(which);
				// Only tags with a positive user id open a profile.
				if(tag.userID>0){
					Bundle args=new Bundle();
					args.putInt("id", tag.userID);
					Navigate.to("ProfileFragment", args, getActivity());
				}			
			}
		}).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree was already built in onAttach, so this only returns it.
		return contentView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration cfg) {
		super.onConfigurationChanged(cfg);
	}
	
	/**
	 * Devices whose memory class is below 20 use the single 'x' image everywhere instead of the
	 * 'y', 'x' choice. The field initializer runs at construction, before onAttach reads it.
	 */
	boolean useSmall=((ActivityManager)VKApplication.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()<20;
	
	/**
	 * Future that PhotoView drives: run does a blocking ImageCache fetch, and get then returns
	 * whatever run stored.
	 */
	private class PhotoLoader implements PhotoView.RunnableFuture<Bitmap>{
		
		private Photo photo;
		private Bitmap bmp;
		private ImageCache.ProgressCallback progr;
		private ImageCache.RequestWrapper wrapper=new ImageCache.RequestWrapper();
		private boolean canceled=false;
		
		public PhotoLoader(Photo p){
			photo=p;
		}
		
		@Override
		public void run() {
			// Clears any earlier cancel, so that a loader can be run again after being cancelled.
			canceled=false;
			bmp=ImageCache.get(useSmall ? photo.getImage('x').url : photo.getImage('y', 'x').url, wrapper, progr);
		}
		
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancelling aborts the live HTTP request held in the wrapper; if no request exists
			// yet, nothing is marked as cancelled.
			if(wrapper!=null && wrapper.request!=null){
				wrapper.request.abort();
				canceled=true;
			}
			return true;
		}

		@Override
		public Bitmap get() throws InterruptedException, ExecutionException {
			return bmp;
		}

		@Override
		public Bitmap get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException,
				TimeoutException {
			return null;
		}

		@Override
		public boolean isCancelled() {
			return canceled;
		}

		@Override
		public boolean isDone() {
			// Counts as done only once a bitmap has been stored, so a failed fetch leaves it not
			// done.
			return bmp!=null;
		}

		@Override
		public void setProgressCallback(ImageCache.ProgressCallback c) {
			progr=c;
		}
	}
	
	private void loadUsers(){
		// Collects each distinct user id whose profile is still missing; ids.contains prevents
		// duplicates.
		ArrayList<Integer> ids=new ArrayList<Integer>();
		for(Photo p:photos){
			if(p.user==null && !ids.contains(p.userID))
				ids.add(p.userID);
		}
		Log.i("vk", "LOAD USERS");
		Friends.getUsers(ids, new Friends.GetUsersCallback() {
			
			@Override
			public void onUsersLoaded(ArrayList<UserProfile> users) {
				HashMap<Integer, UserProfile> h=new HashMap<Integer, UserProfile>();
				for(UserProfile p:users){
					h.put(p.uid, p);
				}
				// The callback walks the current photos list, which by then may hold pages
				// appended since the ids were gathered; those new photos get a profile only if
				// their user was also among the requested ids.
				for(Photo p:photos){
					if(p.user==null)
						p.user=h.get(p.userID);
				}
			}
		});
	}
	
	private void loadPhotoInfo(){
		if(!curPhoto.infoLoaded){
			// Keeps a reference to the photo the request is for, so the reply updates that photo
			// even after a swipe; updateBottomBar still draws whatever photo is current.
			final Photo p=curPhoto;
			new PhotosGetInfo(p.ownerID, p.id, p.accessKey).setCallback(new PhotosGetInfo.Callback() {
				
				@Override
				public void success(int likes, int comments, int tags, boolean liked, boolean canComment) {
					Log.i("vk", "Can comment "+canComment);
					p.nLikes=likes;
					p.nComments=comments;
					p.nTags=tags;
					p.isLiked=liked;
					p.canComment=canComment;
					p.infoLoaded=true;
					updateBottomBar();
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					
				}
			}).exec(getActivity());
		}
	}
	
	/**
	 * The like state is updated at once and only one request runs at a time. Taps made while a
	 * request is in flight only flip the local state. On success, if the local state no longer
	 * matches what was sent, the current state is sent again. For example, tapping like and then
	 * unlike during the request leads to a follow-up like(false). The reply goes to the photo that
	 * was liked, even when another one is shown by then.
	 */
	private void like(final Photo p, final boolean liked){
		p.isLiked=liked;
		if(liked)
			p.nLikes++;
		else
			p.nLikes--;
		if(!liking){
			liking=true;
			new WallLike(liked, p.ownerID, p.id, false, 1, p.accessKey).setCallback(new WallLike.Callback() {
				
				@Override
				public void success(int likes, int retweets, int postID) {
					// The server's count replaces the local guess.
					p.nLikes=likes;
					// Cleared before any follow-up call, so that the re-sent like can start its
					// own request.
					liking=false;
					if(p.isLiked!=liked){
						// View.post moves the follow-up and the bar refresh onto the UI thread.
						contentView.post(new Runnable() {
							@Override
							public void run() {
								like(p, p.isLiked);
							}
						});
					}else{
						contentView.post(new Runnable() {
							@Override
							public void run() {
								updateBottomBar();
							}
						});
					}
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					// On failure the optimistic change is rolled back, unless a later tap has
					// undone it already.
					if(p.isLiked==liked){
						p.isLiked=!liked;
						if(liked)
							p.nLikes--;
						else
							p.nLikes++;
					}
					liking=false;
					contentView.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
							updateBottomBar();
						}
					});
				}
			}).exec();
		}
	}
	
	private void showControls(boolean show, boolean anim){
		// Callbacks and the delayed runnable can arrive after detach, when there is no activity
		// and so no action bar.
		if(getSherlockActivity()!=null){
		if(show){
			getSherlockActivity().getSupportActionBar().show();
		}else{
			getSherlockActivity().getSupportActionBar().hide();
		}
		if(anim)
			Global.showViewAnimated(buttonBar, show, 300);
		else
			buttonBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	public void onPositionChanged(int pos) {
		if(getActivity()==null)
			return;
		// Clamps to the last photo; for example, with 5 photos a position of 7 becomes 4.
		if(pos>=photos.size())
			pos=photos.size()-1;
		curPhoto=photos.get(pos);
		getSherlockActivity().invalidateOptionsMenu();
		// When a title was given, the counter goes to the subtitle; otherwise it replaces the
		// title. For example, position 2 with total 50 shows 3 of 50.
		if(title!=null){
			getSherlockActivity().getSupportActionBar().setSubtitle(getString(R.string.player_num, pos+1, total!=0 ? total : photos.size()));
		}else{
			getActivity().setTitle(getString(R.string.player_num, pos+1, total!=0 ? total : photos.size()));
		}
		if(!curPhoto.infoLoaded)
			loadPhotoInfo();
		updateBottomBar();
		// Asks for more once within two of the end while the server has more; with total 50, 20
		// loaded and pos 18, 18 >= 18 triggers a load.
		if((allUid!=0 || aid!=0) && photos.size()<total && pos>=photos.size()-2){
			Log.e("vk", "LOAD MORE!");
			loadMore();
		}
	}
	
	private void loadMore(){
		if(!dataLoading){
			dataLoading=true;
			if(allUid!=0){
				// Offset is the current list size, so each page carries on where the last one
				// ended. The all-photos request asks for 100 at a time, the others for 500.
				new PhotosGetAll(allUid, photos.size(), 100).setCallback(new PhotosGetAll.Callback() {
					
					@Override
					public void success(int total, Vector<Photo> photos) {
						PhotoViewerFragment.this.photos.addAll(photos);
						dataLoading=false;
					}
					
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading=false;						
					}
				}).exec(getActivity());
			}else if(aid>-9000){
				new PhotosGet(aoid, aid, photos.size(), 500).setCallback(new PhotosGet.Callback() {
					
					@Override
					public void success(int total, Vector<Photo> photos) {
						PhotoViewerFragment.this.photos.addAll(photos);
						dataLoading=false;							
					}					
				
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading=false;						
					}
				}).exec(getActivity());
			}else if(aid == -9000){ // user's photos
				dataLoading = true;
				new PhotosGetUserPhotos(aoid, photos.size(), 500).setCallback(new PhotosGetUserPhotos.Callback() {
					
					@Override
					public void success(int total, Vector<Photo> photos) {
						PhotoViewerFragment.this.photos.addAll(photos);
						dataLoading = false;
					}
					
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading = false;
					}
				}).exec(getActivity());
			}else if(aid == -9001){ // faves
				new FaveGetPhotos(photos.size(), 500).setCallback(new FaveGetPhotos.Callback() {
					
					@Override
					public void success(int total, Vector<Photo> photos) {
						if(PhotoViewerFragment.this.photos.size() == 0){
						}
						PhotoViewerFragment.this.photos.addAll(photos);
						dataLoading = false;
					}
					
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading = false;
					}
				}).exec(getActivity());
			}
			
		}
	}
	
	private class PhotoAdapter implements PhotoView.PhotoViewerAdapter {

		@Override
		public int getCount() {
			// Read live, so pages appended by loadMore become reachable without notifying
			// PhotoView.
			return photos.size();
		}

		@Override
		public boolean isPhotoLoaded(int num) {
			return false;
		}
		
		@Override
		public PhotoView.RunnableFuture<Bitmap> getPhoto(int num) {
			// A fresh loader is made on every call; nothing here keeps or reuses one.
			return new PhotoLoader(photos.get(num));
		}

		@Override
		public void requestPhotoDownload(int num) {
		}

		@Override
		public float getPhotoLoadProgress(int num) {
			return 0;
		}

		@Override
		public boolean shouldPreload() {
			// Preloading of neighbouring photos happens only off mobile networks.
			return !NetworkStateReceiver.isMobile();
		}

		@Override
		public boolean allowZoom(int num) {
			return true;
		}

		@Override
		public Bitmap getThumb(int num) {
			// Before the full list arrives, every index gets the opening thumbnail, because
			// positions may still change.
			if(!loaded)
				return sharedThumb;
			if(num<0 || num>=getCount())
				return null;
			Log.i("vk", "get thumb "+num);
			Photo ph=photos.get(num);
			// Returns the first size found in the cache, in the order of ph.sizes, whatever its
			// resolution.
			for(Photo.Image im:ph.sizes){
				if(ImageCache.isInCache(im.url)){
					return ImageCache.get(im.url);
				}
			}
			return null;
		}

		@Override
		public boolean isCached(int num){
			if(num>=0 && num<photos.size()){
				Photo photo=photos.get(num);
				// Uses the same URL choice as PhotoLoader.run, so true here means that run will
				// hit the cache.
				return ImageCache.isInCache(useSmall ? photo.getImage('x').url : photo.getImage('y', 'x').url);
			}
			return false;
		}
	}
	
	public void animateOut(Runnable afterDone){
		// The zoom-out back to the source bounds is played only if those bounds are known, the
		// orientation still matches the "orientation" argument, and the device is on Ice Cream
		// Sandwich or later.
		if(curPhoto.viewBounds!=null && getResources().getConfiguration().orientation==getArguments().getInt("orientation", 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(buttonBar.getVisibility()!=View.GONE)
				showControls(false, false);
			photoView.animateOut(curPhoto.viewBounds, curPhoto.viewClipTop, afterDone);
		}else{
			// Otherwise the caller's action runs at once and the activity fades out.
			afterDone.run();
			getActivity().overridePendingTransition(0, R.anim.fade_out_fast);
		}
	}
	
	private void updateBottomBar(){
		if(curPhoto!=null){
			// Until info has loaded, the bar shows blank counts, an unliked icon and an empty
			// description, instead of numbers from an earlier photo.
			if(curPhoto.infoLoaded)
				setBottomBarData(curPhoto.nLikes, curPhoto.nComments, curPhoto.nTags, curPhoto.isLiked, curPhoto.descr);
			else
				setBottomBarData(0, 0, 0, false, "");
		}
	}
	
	private void setBottomBarData(int likes, int comments, int tags, boolean liked, String descr){
		// Each refresh shows the description again and resets descrVisible to match, so
		// onZoomChanged starts from the visible state.
		descrVisible=true;
		buttonBar.findViewById(R.id.photo_viewer_descr).setVisibility(View.VISIBLE);
		((TextView) buttonBar.findViewById(R.id.photo_viewer_descr)).setText(Global.unwrapMentions(descr));
		((TextView) buttonBar.findViewById(R.id.photo_viewer_likes_t)).setCompoundDrawablesWithIntrinsicBounds(liked ? R.drawable.ic_photoview_liked : R.drawable.ic_photoview_like, 0, 0, 0);
		((TextView) buttonBar.findViewById(R.id.photo_viewer_likes_t)).setCompoundDrawablePadding(Global.scale(5));
		((TextView) buttonBar.findViewById(R.id.photo_viewer_likes_t)).setText(likes>0 ? likes+"" : "");
		((TextView) buttonBar.findViewById(R.id.photo_viewer_comments_t)).setText(comments>0 ? comments+"" : "");
		((TextView) buttonBar.findViewById(R.id.photo_viewer_tags_t)).setText(tags>0 ? tags+"" : "");
	}

	private boolean dismissed=false;
	
	@Override
	public void onDismiss() {
		// The flag makes sure finish is called only once, even if PhotoView reports dismiss more
		// than once.
		if(!dismissed){
			dismissed=true;
			getActivity().finish();
		}
	}

	@Override
	public void onPrepareDismiss() {
		if(curPhoto.viewBounds!=null){
			// Copies the bounds so that the photo's own Rect is not changed, then moves the top
			// down by the clip; for example, a top of 100 with a clip of 20 becomes 120.
			Rect r=new Rect(curPhoto.viewBounds);
			r.top+=curPhoto.viewClipTop;
			photoView.setThumbBounds(r);
		}else{
			photoView.setThumbBounds(null);
		}
		showControls(false, false);
	}

	@Override
	public void onZoomChanged(float factor, float max, float min) {
		// The description is shown only at minimum zoom. It is animated only when that state
		// flips, after cancelling any animation still running on it.
		boolean z= factor<=min;
		if(z!=descrVisible){
			descrVisible=z;
			buttonBar.findViewById(R.id.photo_viewer_descr).clearAnimation();
			Global.showViewAnimated(buttonBar.findViewById(R.id.photo_viewer_descr), z, 300);
		}
	}
}
