/*
 * Lists user profiles from one of eight sources, chosen by the type and args given to the
 * constructor. A centre spinner shows until the first result arrives. Paged sources fetch up to
 * 100 entries per request, show 50 and hold the rest; each scroll to the end shows the held
 * entries and preloads the next page in the background. Photos load through a
 * ListImageLoaderWrapper that reads URLs from users. A tap opens a profile, or a link for the
 * fave-links type.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidnmw5.api.FaveGetLinks;
import com.syvitix.androidnmw5.api.FaveGetUsers;
import com.syvitix.androidnmw5.api.GroupsGetMembers;
import com.syvitix.androidnmw5.api.LikesGetList;
import com.syvitix.androidnmw5.api.MessagesGetChatUsers;
import com.syvitix.androidnmw5.api.PollsGetVoters;
import com.syvitix.androidnmw5.api.SubscriptionsGetFollowers;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class UserListView extends FrameLayout implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener{
	/**
	 * Entries the list shows. Its size is also the offset for the next page request.
	 */
	protected Vector<UserProfile> users=new Vector<UserProfile>();
	public ListView list;
	/**
	 * Entries already fetched but not shown yet; the next scroll to the end appends them to users.
	 */
	protected Vector<UserProfile> preloadedUsers=new Vector<UserProfile>();
	private ListAdapter adapter;
	protected FrameLayout footerView;
	protected ProgressBar progress;
	protected ListImageLoaderWrapper imgLoader;
	/**
	 * True while a request is in flight; loadData starts nothing while it is set.
	 */
	protected boolean dataLoading=false;
	protected boolean moreAvailable=false;
	/**
	 * Marks the request in flight as a background preload, whose page is held rather than shown.
	 */
	protected boolean preloading=false;
	/**
	 * Set when the user reaches the end while a preload is running, so that its page is shown on
	 * arrival and another preload follows.
	 */
	protected boolean preloadOnReady=false;
	private FrameLayout contentWrap;
	private TextView emptyView;
	/**
	 * Selects the two-line row layout, whose subtitle shows firstName.
	 */
	protected boolean hasExtended=false;
	
	private int type;
	private Bundle args;
	
	public static final int TYPE_LIKES=0;
	public static final int TYPE_GROUP_MEMBERS=1;
	public static final int TYPE_CHAT_MEMBERS=2;
	public static final int TYPE_PREDEFINED=3;
	public static final int TYPE_FAVE=4;
	public static final int TYPE_FOLLOWERS=5;
	public static final int TYPE_POLL_VOTERS=6;
	public static final int TYPE_FAVE_LINKS=7;
	
	public UserListView(Context context, int _type, Bundle _args) {
		super(context);
		type=_type;
		// Links always use the two-line rows; the other types use them only if args carries
		// "extended" set to true.
		if(type==TYPE_FAVE_LINKS || _args!=null && _args.getBoolean("extended")){
			hasExtended=true;
		}
		args=_args;
		init();
	}

	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(GONE);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		
		setBackgroundColor(0xffffffff);
		list=new ListView(getContext());
		imgLoader=new ListImageLoaderWrapper(new UserPhotosAdapter(), list, this);
        // The footer with the next page's spinner goes in before the adapter, as older list
        // views take no footer afterwards.
        list.addFooterView(footerView, null, false);
        // getAdapter runs from the constructor, before a subclass's own field initializers have
        // run.
        list.setAdapter(adapter=getAdapter());
        list.setDivider(null);
        // On API 9 and lower the list draws its scroll cache in the cache colour hint, so this
        // matches it to the white background.
        if(Build.VERSION.SDK_INT<=9) {
        	list.setCacheColorHint(0xffffffff);
        	list.setBackgroundColor(0xffffffff);
        }
        list.setOnScrollListener(imgLoader);
        list.setSelector(R.drawable.highlight);
        list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        list.setDivider(new ColorDrawable(0xffe5e5e5));
        list.setDividerHeight(Global.scale(1));
        list.setOnItemClickListener(this);
        
        contentWrap=new FrameLayout(getContext());
        contentWrap.addView(list);
        
        emptyView=new TextView(getContext());
        emptyView.setTextAppearance(getContext(), R.style.EmptyTextView);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.empty_list);
        contentWrap.addView(emptyView);
        // The list shows emptyView in its place whenever the adapter has no rows.
        list.setEmptyView(emptyView);
        // The content stays hidden until showContent, so the empty text never flashes before the
        // first load.
        contentWrap.setVisibility(GONE);
        addView(contentWrap);
        
        progress=new ProgressBar(getContext());
        lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER;
        progress.setLayoutParams(lp);
        progress.setVisibility(VISIBLE);
        // The centre spinner stays until a load succeeds or fails.
        addView(progress);
	}

	/**
	 * Subclasses may return another adapter, but updateList casts it to BaseAdapter.
	 */
	protected ListAdapter getAdapter(){
		return new UserListAdapter();
	}
	
	@Override
	public void onScrolledToLastItem() {
		// Enters when nothing is loading, or when only a preload is loading.
		if(!dataLoading || preloading){
			if(moreAvailable){
				// A preload is already on its way, so it is turned into a visible load: onPage
				// will show its page and then start the next preload.
				if(preloading){
					preloading=false;
					preloadOnReady=true;
				}else if(preloadedUsers.size()>0){
					users.addAll(preloadedUsers);
					updateList();
					preloadedUsers.clear();
					// preloading is set before loadData so that the request is treated as a
					// preload (and likes ask for 50 instead of 100).
					preloading=true;
					loadData();
				}else{
					loadData();
				}
			}
		}
	}

	/**
	 * Loads the next page of the list the type names; the offset is always users.size(), which
	 * never counts preloaded entries, and appending preloaded entries first therefore keeps
	 * requests contiguous. One request runs at a time (dataLoading). The lists that come whole
	 * (predefined, faves, links, chat members) load once.
	 */
	public void loadData(){
		if(dataLoading)
			return;
		dataLoading=true;
		switch(type){
			case TYPE_LIKES:
				// Likes ask for 50 entries when preloading and 100 otherwise; the other paged
				// types always ask for 100.
				new LikesGetList(args.getInt("ltype", 0), args.getInt("oid", 0), args.getInt("item_id", 0), users.size(), preloading ? 50 : 100).setCallback(new LikesGetList.Callback() {
					@Override
					public void success(int count, Vector<UserProfile> _users) {
						onPage(count, _users);
					}
					@Override
					public void fail(int ecode, String emsg) {
						onFail();
					}
				}).exec(this);
				break;
			case TYPE_GROUP_MEMBERS:
				new GroupsGetMembers(args.getInt("gid", 0), users.size(), 100).setCallback(new GroupsGetMembers.Callback() {
					@Override
					public void success(int count, Vector<UserProfile> _users) {
						onPage(count, _users);
					}
					@Override
					public void fail(int ecode, String emsg) {
						onFail();
					}
				}).exec(this);
				break;
			case TYPE_CHAT_MEMBERS:
				// The members of the conversation "chat_id", all in one reply.
				new MessagesGetChatUsers(args.getInt("chat_id", 0)).setCallback(new MessagesGetChatUsers.Callback() {
					@Override
					public void success(int count, Vector<UserProfile> profiles, int adminID, String title) {
						onWhole(profiles);
					}
					@Override
					public void fail(int ecode, String emsg) {
						onFail();
					}
				}).exec(this);
				break;
			case TYPE_PREDEFINED:
				// The caller passes the list in "users"; if it is absent, an empty list is shown.
				ArrayList<UserProfile> _users=args.getParcelableArrayList("users");
				onWhole(_users==null ? new ArrayList<UserProfile>() : _users);
				break;
			case TYPE_FOLLOWERS:
				new SubscriptionsGetFollowers(args.getInt("uid", 0), users.size(), 100).setCallback(new SubscriptionsGetFollowers.Callback() {
					@Override
					public void success(int count, Vector<UserProfile> _users) {
						onPage(count, _users);
					}
					@Override
					public void fail(int ecode, String emsg) {
						onFail();
					}
				}).exec(this);
				break;
			case TYPE_POLL_VOTERS:
				new PollsGetVoters(args.getInt("oid", 0), args.getInt("poll_id", 0), args.getInt("answer_id", 0), users.size(), 100).setCallback(new PollsGetVoters.Callback() {
					@Override
					public void success(int count, Vector<UserProfile> _users) {
						onPage(count, _users);
					}
					@Override
					public void fail(int ecode, String emsg) {
						onFail();
					}
				}).exec(this);
				break;
			case TYPE_FAVE:
				// Faves come in one reply, so once any are shown later calls do nothing.
				// dataLoading has to be cleared here because no callback will clear it.
				if(users.size()>0){
					dataLoading=false;
					return;
				}
				new FaveGetUsers().setCallback(new FaveGetUsers.Callback() {
					@Override
					public void success(List<UserProfile> _users) {
						onWhole(_users);
					}
					@Override
					public void fail(int ecode, String emsg) {
						onFail();
					}
				}).exec(this);
				break;
			case TYPE_FAVE_LINKS:
				// Links arrive in one response.
				new FaveGetLinks().setCallback(new FaveGetLinks.Callback() {
					@Override
					public void success(List<UserProfile> _users) {
						onWhole(_users);
					}
					@Override
					public void fail(int ecode, String emsg) {
						onFail();
					}
				}).exec(this);
				break;
			// An unknown type loads nothing, and the centre spinner stays.
			default:
				dataLoading=false;
		}
	}

	/**
	 * A page of a paged list, of count entries in all. A preload's page is only held, and
	 * appears on the next scroll to the end; a page the user waits for (preloadOnReady) is shown
	 * and the next preload starts.
	 */
	private void onPage(int count, List<UserProfile> page){
		dataLoading=false;
		if(preloading)
			preloadedUsers.addAll(page);
		else if(page.size()>50){
			users.addAll(page.subList(0, 50));
			preloadedUsers.addAll(page.subList(50, page.size()));
		}else{
			users.addAll(page);
		}
		// Cleared here so that the next request counts as a preload only if it is started as one.
		preloading=false;
		// Only shown users are compared with the total, so moreAvailable stays true while
		// preloaded entries wait; an empty page ends the list whatever the total says.
		moreAvailable=page.size()>0 && users.size()<count;
		updateList();
		showContent();
		// The user waited on this page, so the next page starts preloading at once instead of on
		// the next scroll.
		if(preloadOnReady){
			preloadOnReady=false;
			if(moreAvailable){
				preloading=true;
				loadData();
			}
		}
	}

	/** A list that comes in one reply. */
	private void onWhole(List<UserProfile> all){
		// All preload state is reset, since a whole list has nothing after it.
		dataLoading=false;
		preloading=preloadOnReady=false;
		users.addAll(all);
		// With no more pages, showContent hides the footer spinner and scrolling to the end loads
		// nothing.
		moreAvailable=false;
		updateList();
		showContent();
	}

	/**
	 * moreAvailable is left as it was, so a later scroll to the end retries the same offset.
	 */
	private void onFail(){
		dataLoading=false;
		preloading=preloadOnReady=false;
		// The error text replaces the empty text only when no entries are shown; otherwise the
		// rows already loaded stay in view.
		if(users.isEmpty())
			emptyView.setText(R.string.err_text);
		showContent();
	}

	private void showContent(){
		progress.setVisibility(View.GONE);
		// Child 0 is the small spinner that init placed in the footer.
		footerView.getChildAt(0).setVisibility(moreAvailable ? VISIBLE : GONE);
		if(contentWrap.getVisibility()!=View.VISIBLE)
			contentWrap.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The adapter is refreshed first so that the image loader then sees the new rows.
	 */
	public void updateList(){
		((BaseAdapter)adapter).notifyDataSetChanged();
		imgLoader.updateImages();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// Positions come back counted from the first header; subtracting the header count gives
		// the index into users. The footer was added as not selectable.
		pos-=list.getHeaderViewsCount();
		if(type==TYPE_FAVE_LINKS){
			Intent intent=new Intent(getContext(), LinkRedirActivity.class);
			// For links, lastName holds the URL, which LinkRedirActivity opens.
			intent.setData(Uri.parse(users.get(pos).lastName));
			getContext().startActivity(intent);
		}else{
			Bundle args=new Bundle();
			// Any other type opens ProfileFragment with the user's uid as "id".
			args.putInt("id", users.get(pos).uid);
			Navigate.to("ProfileFragment", args, (Activity)getContext());
		}
	}
	
	public void onScrollStarted(){}
	public void onScrollStopped(){}
	
	/**
	 * The invalidation goes through the view's message queue with a 10 ms delay; it casts the
	 * adapter to UserListAdapter.
	 */
	public void invalidateList(){
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((UserListAdapter)adapter).notifyDataSetInvalidated();
			}
		}, 10);
	}
	
	/**
	 * Rows read users directly, so the item count always matches the image loader's item count.
	 */
	protected class UserListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int pos) {
			// No item object is returned; callers use the position to index users.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			if(v==null){
				// The layout is picked only when a row is inflated. Recycled rows keep it, which
				// holds because hasExtended does not change.
				v=View.inflate(getContext(), hasExtended ? R.layout.friend_list_item_subtitle : R.layout.friend_list_item, null);
				if(hasExtended)
					((ImageView)v.findViewById(R.id.flist_item_online)).setImageResource(R.drawable.ic_online);
			}
			v.setFocusable(false);
			UserProfile p=users.get(pos);
			((TextView)v.findViewById(R.id.flist_item_text)).setText(p.fullName);
			v.findViewById(R.id.flist_item_online).setVisibility(p.online>0 ? VISIBLE : GONE);
			if(hasExtended)
				((TextView)v.findViewById(R.id.flist_item_subtext)).setText(p.firstName);
			// A photo already cached is shown at once; other rows show the placeholder until
			// imageLoaded fills them in.
			if(imgLoader.isAlreadyLoaded(p.photo))
				((ImageView)v.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(p.photo));
			else
				((ImageView)v.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.user_placeholder);
			return v;
		}
	}
	
	/**
	 * Gives the image loader exactly one photo URL for each entry in users.
	 */
	private class UserPhotosAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount() {
			return users.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int pos, int imgNum) {
			return users.get(pos).photo;
		}

		@Override
		public void imageLoaded(int pos, int imgNum, final Bitmap bitmap) {
			// The loader counts from the first user, so the header count is added to get the list
			// position.
			pos+=list.getHeaderViewsCount();
			// Rows that are off screen are skipped; if they scroll back, getView shows the cached
			// photo.
			if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition())
				return;
			// getChildAt counts only the rows on screen, from the first visible position.
			final View v=list.getChildAt(pos-list.getFirstVisiblePosition());
			// View.post runs the update on the UI thread, which is the only thread allowed to
			// touch views.
			post(new Runnable() {	
				@Override
				public void run() {
					if(v==null)
						return;
					View vv=v.findViewById(R.id.flist_item_photo);
					if(vv!=null)
						((ImageView)vv).setImageBitmap(bitmap);
				}
			});
		}
		
	}
}
