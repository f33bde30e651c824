/*
 * Shows a list of users in sections with pinned headers, and lets the user search it, pick users
 * or open a profile. setData copies the users, rebuilds the search index and builds either letter
 * sections, a single online-only section or one flat section, and updateList then refreshes the
 * rows. updateFilter swaps in two search sections: local matches, and a global section that
 * loadMore fills page by page through UsersSearch, keeping extra results in preloadedSearch. Both
 * adapters and the click handler read the shared sections list, so every rebuild of it must be
 * followed by updateList.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.syvitix.androidnmw5.api.UsersSearch;
import com.syvitix.androidnmw5.data.Friends;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;
import com.syvitix.androidnmw5.ui.LoadMoreFooterView;
import com.syvitix.androidnmw5.ui.MultiSectionAdapter;
import com.syvitix.androidnmw5.ui.PinnedHeaderListView;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsView extends FrameLayout implements RefreshableListView.OnRefreshListener{

	private PinnedHeaderListView list;
	private TextView emptyView;
	private ProgressBar progress;

	/**
	 * In search mode index 0 holds local matches and index 1 holds the global results that
	 * loadMore appends to; loadMore and its callback rely on that index.
	 */
	private ArrayList<Section> sections = new ArrayList<FriendsView.Section>();
	private ArrayList<UserProfile> users = new ArrayList<UserProfile>();
	private FriendsAdapter adapter;

	private RefreshListener refreshListener;

	private boolean showOnline = false, showHints = true;
	private String searchQuery = null;
	private APIRequest currentSearchReq;
	private SearchIndexer<UserProfile> indexer;

	/**
	 * preloadedSearch holds fetched global results not yet shown. preloadOnReady marks that the
	 * user reached the end with nothing kept back. moreAvailable turns false once paging stops.
	 */
	private ArrayList<UserProfile> preloadedSearch = new ArrayList<UserProfile>();
	private boolean preloadOnReady = false, moreAvailable = true;
	private boolean useSections = true, multiSelect = false;
	/**
	 * Holds uids, not row positions, so the selection survives section rebuilds and searches.
	 */
	private ArrayList<Integer> selected = new ArrayList<Integer>();
	private SelectionListener selListener;
	private ListImageLoaderWrapper imgLoader;
	private LoadMoreFooterView footerView;

	public FriendsView(Context context) {
		super(context);
		init();
	}

	public FriendsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FriendsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		footerView=new LoadMoreFooterView(getContext());
		setBackgroundColor(0xffffffff);
		list=new PinnedHeaderListView(getContext());
		// The footer is added before setAdapter, since ListView before API 19 accepts footers only
		// before an adapter is set.
		list.addFooterView(footerView, null, false);
		footerView.setVisible(false);
		beforeSetListAdapter(list);
		list.setAdapter(adapter=new FriendsAdapter());
		list.setSelector(R.drawable.highlight);
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		list.setDivider(new ColorDrawable(0xffe5e5e5));
		list.setDividerHeight(Global.scale(1));
		list.setHeaderDividersEnabled(false);
		list.setOnRefreshListener(this);
		addView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// resolveIndex turns the flat row index, with header views taken off, into
				// {section, item}.
				int[] s=adapter.resolveIndex(index-list.getHeaderViewsCount());
				int uid=sections.get(s[0]).list.get(s[1]).uid;
				// In multi-select mode a tap toggles the uid, and the listener gets null as a
				// plain "selection changed" signal; the (Integer) cast makes remove drop the value
				// rather than an index.
				if(multiSelect){
					if(selected.contains(uid))
						selected.remove((Integer)uid);
					else
						selected.add(uid);
					if(selListener!=null){
						selListener.onItemSelected(null);
					}
					adapter.notifyDataSetChanged();
				}else{
					if(selListener!=null){
						// A linear scan of users: if the uid is not there, the code falls through
						// to opening the profile.
						for(UserProfile u:users){
							if(u.uid==uid){
								selListener.onItemSelected(u);
								return;
							}
						}
					}
					// no listener or user not found: open the profile
					Bundle args=new Bundle();
					args.putInt("id", uid);
					Navigate.to("ProfileFragment", args, (Activity)getContext());
				}
			}
		});
		emptyView=new TextView(getContext());
		emptyView.setTextAppearance(getContext(), R.style.EmptyTextView);
		emptyView.setGravity(Gravity.CENTER);
		addView(emptyView);
		list.setEmptyView(emptyView);
		// The image loader pulls photo URLs through FriendsPhotosAdapter and calls loadMore when
		// the last row scrolls into view; that is how global search pages are requested.
		imgLoader=new ListImageLoaderWrapper(new FriendsPhotosAdapter(), list, new ListImageLoaderWrapper.Listener() {
			@Override
			public void onScrolledToLastItem() {
				loadMore();
			}
			@Override
			public void onScrollStopped() {}
			@Override
			public void onScrollStarted() {}
		});
		indexer=new SearchIndexer<UserProfile>();
	}

	public void setMultiSelection(){
		multiSelect = true;
	}

	/**
	 * Hook for subclasses to change the list, for example by adding header views, while setAdapter
	 * has not yet been called.
	 */
	protected void beforeSetListAdapter(RefreshableListView lv){}

	public ArrayList<UserProfile> getSelectedUsers(){
		ArrayList<UserProfile> rv = new ArrayList<UserProfile>();
		// The result follows selection order; uids that are no longer in users are dropped.
		for(int uid: selected){
			for(UserProfile u:users){
				if(u.uid==uid){
					rv.add(u);
					break;
				}
			}
		}
		return rv;
	}

	public void setSelectedUsers(ArrayList<UserProfile> sel){
		selected.clear();
		for(UserProfile p: sel)
			selected.add(Integer.valueOf(p.uid));
		updateList();
		if(selListener!=null)
			selListener.onItemSelected(null);
	}

	/**
	 * Rebuilds the search index on every call, then builds online or letter sections from the new
	 * data.
	 */
	public void setData(ArrayList<UserProfile> data, boolean hints){
		users.clear();
		users.addAll(data);
		// The indexer is bound to the users list itself, so it is rebuilt after users is refilled.
		indexer.bind(users);
		indexer.build();
		showHints = hints;
		if(showOnline)
			updateOnline();
		else
			createSections();
		if(list.isRefreshing())
			list.refreshDone();
		updateList();
		emptyView.setText(showOnline ? R.string.no_online_friends : R.string.no_friends);
		if(list.isRefreshing())
			list.refreshDone();
	}

	public void updateFilter(String query){
		if(currentSearchReq!=null){
			currentSearchReq.cancel();
			currentSearchReq=null;
		}
		preloadedSearch.clear();
		moreAvailable = true;
		preloadOnReady = false;
		// An empty or null query ends the search and restores the normal sections; pending search
		// results are thrown away above.
		if(query==null || query.length()==0){
			searchQuery=null;
			footerView.setVisible(false);
			if(showOnline)
				updateOnline();
			else
				createSections();
			updateList();
			list.setSelection(0);
			return;
		}else{
			footerView.setVisible(true);
		}
		searchQuery=query;
		// Fast scroll is turned off because search sections have no startPos.
		list.setFastScrollEnabled(false);
		Section section;
		sections.clear();
		sections.add(section=new Section());
		section.title=getResources().getString(R.string.search_results);
		List<UserProfile> searchResults=indexer.search(query);
		Log.i("vk", "searchResults="+searchResults);
		section.list=new ArrayList<UserProfile>();
		section.list.addAll(searchResults);

		// The global section starts empty and is filled only by loadMore.
		sections.add(section=new Section());
		section.title=getResources().getString(R.string.search_global);
		section.list=new ArrayList<UserProfile>();

		updateList();
		list.setSelection(0);
		// The server's search starts at once: the list's end may already be in view, and a scroll
		// listener hears of it only when the row count changes.
		loadMore();
	}

	public void setShowOnline(boolean o){
		showOnline=o;
		if(o){
			updateOnline();
			list.setFastScrollEnabled(false);
		}else{
			createSections();
			updateList();
		}
	}

	public void setUserSections(boolean s){
		useSections = s;
		createSections();
		updateList();
	}

	public void createSections(){
		// A search's sections stay while it is shown; clearing the query builds these.
		if(searchQuery!=null)
			return;
		// With the "hints" order, or when sections are off, one untitled section is used and users
		// keep their given order.
		String orderPref= PreferenceManager.getDefaultSharedPreferences(getContext()).getString("friendsOrderNew", "firstname");
		if(!useSections || "hints".equals(orderPref)){
			list.setFastScrollEnabled(false);
			Section s=new Section();
			// This section shares the users list itself, so a later setData shows up without a
			// rebuild.
			s.list=users;
			sections.clear();
			sections.add(s);
			return;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			list.setFastScrollEnabled(true);
		// Sorts a copy so that users keeps its given order, from which the first five "important"
		// friends are taken.
		ArrayList<UserProfile> _users=new ArrayList<UserProfile>();
		_users.addAll(this.users);
		boolean nameFirst=orderPref.equals("firstname");
		// the university field temporarily holds the sort key
		for(UserProfile u:_users){
			// For "Anna Smith" the key is "Anna Smith" with first-name order and "Smith Anna"
			// otherwise; the sort ignores case.
			if(nameFirst){
				u.university=u.firstName+" "+u.lastName;
			}else{
				u.university=u.lastName+" "+u.firstName;
			}
		}
		Collections.sort(_users, new Comparator<UserProfile>() {
			@Override
			public int compare(UserProfile lhs, UserProfile rhs) {
				return lhs.university.compareToIgnoreCase(rhs.university);
			}
		});
		for(UserProfile p:_users){
			// After the sort the key is cleared, so university is null for every user afterwards.
			p.university=null;
		}
		sections.clear();
		Section curSection=null;
		char fc=0;
		int offset=0;
		// The hints section holds the first five users in their given order. These users also
		// appear again in their letter sections.
		if(showHints){
			sections.add(curSection=new Section());
			curSection.title= getResources().getString(R.string.important_friends);
			curSection.list=new ArrayList<UserProfile>();
			curSection.list.addAll(this.users.subList(0, Math.min(this.users.size(), 5)));
			curSection.shortTitle="*";
		}
		for(UserProfile u : _users){
			try{
				// A new section starts whenever the first letter of the sort name changes. An
				// empty name throws in charAt; that user is logged and left out.
				char fl=(nameFirst ? u.firstName : u.lastName).charAt(0);
				if(fl!=fc){
					fc=fl;
					// startPos is the header's flat row index, counting one header row per
					// section: with 5 hints, the first letter section starts at 6, and after 3
					// users there the next starts at 10.
					offset+=curSection!=null ? curSection.list.size()+1 : 0;
					curSection = new Section();
					curSection.title=String.valueOf(fc).toUpperCase();
					curSection.list = new ArrayList<UserProfile>();
					curSection.startPos= offset;
					sections.add(curSection);
				}
				curSection.list.add(u);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
	}

	/**
	 * Does nothing while a search is shown or online mode is off; online means online>0.
	 */
	public void updateOnline(){
		if(showOnline && searchQuery==null){
			sections.clear();
			Section s=new Section();
			s.list=new ArrayList<UserProfile>();
			for(UserProfile u:users){
				if(u.online>0)
					s.list.add(u);
			}
			sections.add(s);
			updateList();
		}
	}

	private void loadMore(){
		// Global search is never paged in multi-select mode.
		if(multiSelect)
			return;
		// Only one request runs at a time. The batch kept back is shown first, so the request
		// offset below equals everything already fetched.
		if(searchQuery!=null && currentSearchReq==null){
			if(preloadedSearch.size()>0){
				sections.get(1).list.addAll(preloadedSearch);
				preloadedSearch.clear();
				updateList();
			}else if(sections.get(1).list.size()>0)
				preloadOnReady=true;
			if(!moreAvailable || multiSelect)
				return;
			// The first page asks for 100 and later ones for 50, starting at the count already
			// shown. For example, 100 come back: 50 are shown and 50 kept; the next scroll shows
			// those and asks for 50 from offset 100.
			currentSearchReq=new UsersSearch(searchQuery, sections.get(1).list.size(), sections.get(1).list.size()==0 ? 100 : 50).setCallback(new UsersSearch.Callback() {

				@Override
				public void success(ArrayList<UserProfile> profiles, int total) {
					try{
						currentSearchReq=null;
						ArrayList<UserProfile> global=sections.get(1).list;
						// Batches of 50 or fewer are kept back unless the user is waiting at the
						// bottom or nothing is shown yet. Larger ones show 50 and keep the rest.
						if(profiles.size()<=50){
							if(preloadOnReady || global.size()==0){
								global.addAll(profiles);
							}else
								preloadedSearch.addAll(profiles);
						}else{
							global.addAll(profiles.subList(0, 50));
							preloadedSearch.addAll(profiles.subList(50, profiles.size()));
						}
						// Paging stops once an empty batch comes back or the total is reached.
						moreAvailable=profiles.size()>0 && global.size()+preloadedSearch.size()<total;
						updateList();
						// The footer stays while a page or a kept batch may still follow.
						footerView.setVisible(moreAvailable || preloadedSearch.size()>0);
						// The user was waiting at the bottom, so loadMore runs again to show any
						// kept rows and fetch the next page.
						if(preloadOnReady){
							preloadOnReady=false;
							loadMore();
						}
					}catch(Exception x){
						Log.w("vk", x);
					}
				}

				@Override
				public void fail(int ecode, String emsg) {
					// A failure only clears the request, so the next scroll to the end tries again
					// with the same offset.
					currentSearchReq=null;
				}
			// The callback comes on the UI thread, the only one that changes the lists the
			// adapter shows.
			}).exec(this);
		}
	}

	/**
	 * The refresh is posted to run after the current work; images are updated 100 ms later, after
	 * the new rows are laid out.
	 */
	public void updateList(){
		post(new Runnable(){
			@Override
			public void run(){
				adapter.notifyDataSetChanged();
			}
		});
		postDelayed(new Runnable(){
			@Override
			public void run(){
				imgLoader.updateImages();
			}
		}, 100);
	}

	public void setUserOnline(int uid, int isOn){
		for(UserProfile u:users){
			if(u.uid==uid){
				u.online=isOn;
				if(showOnline)
					updateOnline();
				else
					updateList();
				break;
			}
		}
	}

	public void setSelectionListener(SelectionListener selListener) {
		this.selListener = selListener;
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public void onRefresh() {
		if(refreshListener!=null)
			refreshListener.onRefresh();
		else
			Friends.reload(true);
	}

	@Override
	public void onScrolled(float progress) {
	}

	@Override
	public String getLastUpdatedTime() {
		return null;
	}

	private class FriendsAdapter extends MultiSectionAdapter implements SectionIndexer{

		@Override
		public View getView(int section, int item, View convertView) {
			// The layout is chosen only when a row is first inflated, so setMultiSelection belongs
			// before any rows are shown.
			if(convertView==null)
				convertView = inflate(getContext(), multiSelect ? R.layout.friend_list_item_multiselect : R.layout.friend_list_item, null);
			UserProfile user = sections.get(section).list.get(item);
			((TextView)convertView.findViewById(R.id.flist_item_text)).setText(user.fullName);
			convertView.findViewById(R.id.flist_item_online).setVisibility(user.online>0 ? View.VISIBLE : View.GONE);
			// A placeholder is shown until the photo is loaded; imageLoaded then sets the photo on
			// the visible row.
			if(imgLoader.isAlreadyLoaded(user.photo))
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(user.photo));
			else
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.user_placeholder);
			if(multiSelect)
				((ImageView)convertView.findViewById(R.id.flist_item_check)).setImageResource(selected.contains(user.uid) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			return convertView;
		}

		@Override
		public String getSectionTitle(int section) {
			return sections.get(section).title;
		}

		@Override
		public int getSectionCount() {
			return sections.size();
		}

		@Override
		public int getItemCount(int section) {
			return sections.get(section).list.size();
		}

		@Override
		public long getItemId(int section, int position) {
			return 0;
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			// Untitled or empty sections show no header; the photo adapter uses the same rule so
			// that row indexes match.
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}

		@Override
		public int getPositionForSection(int section) {
			// Out-of-range sections map to row 0.
			if(section>=sections.size())
				return 0;
			return sections.get(section).startPos;
		}

		@Override
		public Object[] getSections() {
			// The fast scroll labels come from Section.toString: "*" for hints, otherwise the
			// letter.
			return sections.toArray(new Section[0]);
		}
	}

	/**
	 * Mirrors FriendsAdapter's counts and header rule so that the loader's item indexes match list
	 * rows.
	 */
	private class FriendsPhotosAdapter extends MultiSectionImageLoaderAdapter{

		@Override
		public int getSectionCount() {
			return sections.size();
		}

		@Override
		public int getItemCount(int section) {
			return sections.get(section).list.size();
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}

		@Override
		public int getImageCountForItem(int section, int position) {
			return 1;
		}

		@Override
		public String getImageURL(int section, int position, int index) {
			String url=null;
			try{
				// An index out of range after sections change gives a null URL instead of an
				// exception.
				url=sections.get(section).list.get(position).photo;
			}catch(Exception x){}
			return url;
		}

		@Override
		public void imageLoaded(int itemIndex, int imageIndex, final Bitmap bitmap) {
			// itemIndex counts adapter rows, so the header views are added to get the list
			// position; only rows on screen are updated, through their child offset from the first
			// visible one.
			itemIndex+=list.getHeaderViewsCount();
			if(itemIndex>=list.getFirstVisiblePosition() && itemIndex<=list.getLastVisiblePosition()){
				final View v = list.getChildAt(itemIndex-list.getFirstVisiblePosition());
				((Activity)getContext()).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(v!=null){
							View vv=v.findViewById(R.id.flist_item_photo);
							if(vv!=null)
								((ImageView)vv).setImageBitmap(bitmap);
						}
					}
				});
			}
		}

	}

	/**
	 * One list section: title is its header text, startPos its flat header row for fast scroll,
	 * and shortTitle overrides the fast-scroll label.
	 */
	private class Section{
		public ArrayList<UserProfile> list;
		public String title;
		public int startPos;
		public String shortTitle=null;

		@Override
		public String toString() {
			return shortTitle==null ? title : shortTitle;
		}
	}

	public static interface SelectionListener {
		public void onItemSelected(UserProfile selectedUser);
	}

	public static interface RefreshListener {
		public void onRefresh();
	}

}
