/*
 * Shows the user's groups or events in a sectioned list with pinned headers, and turns into a
 * search view when a query is set. setData copies and indexes the groups, createSections splits
 * them into sections, and both adapters read the shared sections list. A non-empty query in
 * updateFilter swaps in a local-results section and a server-results section, which loadMore pages
 * through with a GroupsSearch request and a buffer of preloaded results. Every change to the
 * sections reaches the screen only through updateList, which posts the adapter notify and a
 * delayed image refresh.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.syvitix.androidnmw5.api.Group;
import com.syvitix.androidnmw5.api.GroupsSearch;
import com.syvitix.androidnmw5.data.Groups;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;
import com.syvitix.androidnmw5.ui.LoadMoreFooterView;
import com.syvitix.androidnmw5.ui.MultiSectionAdapter;
import com.syvitix.androidnmw5.ui.PinnedHeaderListView;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupsView extends FrameLayout implements RefreshableListView.OnRefreshListener {
	private TextView emptyView;
	/**
	 * Read by both adapters by index; the search view always puts the server results at index 1,
	 * which loadMore relies on.
	 */
	private ArrayList<Section> sections=new ArrayList<Section>();
	/**
	 * Owns a copy of the groups passed to setData; the indexer and the untitled single section
	 * both use this same list.
	 */
	private ArrayList<Group> groups=new ArrayList<Group>();
	private ProgressBar progress;
	private GroupsAdapter adapter;
	private PinnedHeaderListView list;
	private ListImageLoaderWrapper imgLoader;
	private SelectionListener selListener;
	private LoadMoreFooterView footerView;
	private SearchIndexer<Group> indexer;
	private boolean showOnline=false;
	private boolean showHints=true;
	private String searchQuery=null;
	private APIRequest currentSearchReq;
	/**
	 * Server results already fetched but not yet shown, appended to the global section at the next
	 * scroll to the end.
	 */
	private ArrayList<Group> preloadedSearch=new ArrayList<Group>();
	/**
	 * Set when the user reached the end with nothing buffered, so the next server page is shown at
	 * once instead of buffered.
	 */
	private boolean preloadOnReady=false;
	/**
	 * Cleared when the server returns an empty page or the total count has been fetched; reset for
	 * each new query.
	 */
	private boolean moreAvailable=true;
	private boolean useSections=true;


	public GroupsView(Context context) {
		super(context);
		init();
	}

	public GroupsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GroupsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		footerView=new LoadMoreFooterView(getContext());
		setBackgroundColor(Color.WHITE);
		
		
		list=new PinnedHeaderListView(getContext());
		// Added before setAdapter, as the list needs its footers in place first; it stays hidden
		// until a search is running.
		list.addFooterView(footerView, null, false);
		footerView.setVisible(false);
		list.setAdapter(adapter=new GroupsAdapter());
		list.setSelector(R.drawable.highlight);
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		list.setDivider(new ColorDrawable(0xffe5e5e5));
		list.setDividerHeight(Global.scale(1));
		list.setHeaderDividersEnabled(false);
		list.setOnRefreshListener(this);
		addView(list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				// resolveIndex turns the flat row, less the header rows, into {section, position
				// within section}.
				int[] indices=adapter.resolveIndex(pos-list.getHeaderViewsCount());
				Section sec=sections.get(indices[0]);
				int id_=sec.list.get(indices[1]).id;
				if(selListener!=null){
					// Only groups from setData are handed to the listener; a server search result
					// not among them falls through to the profile screen even when a listener is
					// set.
					for(Group f:groups){
						if(f.id==id_){
							selListener.onItemSelected(f);
							return;
						}
					}
				}
				// no listener or group not found: open the group's profile
				Bundle args=new Bundle();
				// The profile screen is given the group id negated.
				args.putInt("id", -id_);
				Navigate.to("ProfileFragment", args, (Activity)getContext());
			}
		});
		
		emptyView=new TextView(getContext());
		emptyView.setTextAppearance(getContext(), R.style.EmptyTextView);
		emptyView.setGravity(Gravity.CENTER);
		addView(emptyView);
		list.setEmptyView(emptyView);
		
		// Loads one photo per row and calls loadMore when the last row scrolls into view, which
		// drives search paging.
		imgLoader=new ListImageLoaderWrapper(new GroupsPhotosAdapter(), list, new ListImageLoaderWrapper.Listener(){
			@Override
			public void onScrolledToLastItem(){
				loadMore();
			}

			@Override
			public void onScrollStopped(){}

			@Override
			public void onScrollStarted(){}
		});
		
		indexer=new SearchIndexer<Group>();
	}

	/**
	 * Also ends a pull-to-refresh started by onRefresh, so the new data replacing the old is what
	 * closes the refresh spinner.
	 */
	public void setData(ArrayList<Group> groups, boolean showHints){
		this.groups.clear();
		this.groups.addAll(groups);
		indexer.bind(this.groups);
		indexer.build();
		this.showHints=showHints;
		createSections();
		if(list.isRefreshing()){
			list.refreshDone();
		}
		updateList();
		// Which empty text is shown follows showHints, the same flag that chooses the event
		// sections in createSections.
		emptyView.setText(showHints ? R.string.no_events : R.string.no_groups);
	}

	/**
	 * Any running server search is dropped and paging state reset before the new query, so a late
	 * reply for the old query cannot fill the new sections.
	 */
	public void updateFilter(String query){
		if(currentSearchReq!=null){
			currentSearchReq.cancel();
			currentSearchReq=null;
		}
		preloadedSearch.clear();
		moreAvailable=true;
		preloadOnReady=false;
		if(query!=null && query.length()!=0){
			footerView.setVisible(true);
			searchQuery=query;
			// Fast scroll is turned off for search results; it comes back only through whatever
			// sets it again.
			list.setFastScrollEnabled(false);
			sections.clear();
			Section search=new Section();
			sections.add(search);
			search.title=getResources().getString(R.string.search_results);
			List<Group> searchResults=indexer.search(query);
			Log.i("vk", "searchResults="+searchResults);
			search.list=new ArrayList<Group>();
			search.list.addAll(searchResults);
			Section gsearch=new Section();
			gsearch.title=getResources().getString(R.string.search_global);
			gsearch.list=new ArrayList<Group>();
			sections.add(gsearch);
			updateList();
			list.setSelection(0);
			// The server's search starts at once: the list's end may already be in view, and a scroll
			// listener hears of it only when the row count changes.
			loadMore();
		}else{
			searchQuery=null;
			footerView.setVisible(false);
			createSections();
			updateList();
			list.setSelection(0);
		}
	}

	/**
	 * Rebuilds the sections but does not notify the adapter, so the change shows after the next
	 * updateList.
	 */
	public void setUserSections(boolean use){
		useSections=use;
		createSections();
	}
	
	public void createSections(){
		// A search's sections stay while it is shown; clearing the query builds these.
		if(searchQuery!=null)
			return;
		// Event mode: groups are sorted in place by start time and split at the current time in
		// seconds, later start times going to upcoming and the rest to past; a section left empty
		// is not added. For example, with start times 50, 150 and 200 and now at 100, upcoming
		// holds 150 and 200 and past holds 50.
		if(showHints){
			Collections.sort(groups, new Comparator<Group>() {
				@Override
				public int compare(Group lhs, Group rhs) {
					// earliest first; equal times compare equal, as the sort's contract asks
					return lhs.startTime<rhs.startTime ? -1 : (lhs.startTime==rhs.startTime ? 0 : 1);
				}
			});
			int now= (int) (System.currentTimeMillis() / 1000L);
			Section upcomming=new Section();
			upcomming.list=new ArrayList<Group>();
			upcomming.title=getResources().getString(R.string.groups_upcoming_events);
			Section past=new Section();
			past.list=new ArrayList<Group>();
			past.title=getResources().getString(R.string.groups_past_events);
			for(Group g:groups){
				if(g.startTime>now)
					upcomming.list.add(g);
				else
					past.list.add(g);
			}
			sections.clear();
			if(upcomming.list.size()>0)
				sections.add(upcomming);
			if(past.list.size()>0)
				sections.add(past);
		}else{
			// Without hints there is one untitled section, so no header is shown, and its list is
			// the groups field itself rather than a copy.
			Section free=new Section();
			free.list=groups;
			sections.clear();
			sections.add(free);
		}
	}
	
	/**
	 * Does nothing outside a search or while a request is in flight. It first moves any buffered
	 * results into view, then asks the server for the next page at an offset equal to the shown
	 * result count: 100 results for the first page, 50 after that.
	 */
	private void loadMore(){
		if(searchQuery==null)
			return;
		if (currentSearchReq != null)
			return;
		if(preloadedSearch.size()>0){
			sections.get(1).list.addAll(preloadedSearch);
			preloadedSearch.clear();
			updateList();
		}else if(sections.get(1).list.size()>0){
			// wait for next request to complete cause there's no more pre loaded data
			preloadOnReady=true;
		}
		if(moreAvailable){
			currentSearchReq=new GroupsSearch(searchQuery, sections.get(1).list.size(), sections.get(1).list.size()==0 ? 100 : 50)
					.setCallback(new GroupsSearch.Callback(){
						@Override
						public void success(List<Group> results, int cnt){
							try{
								currentSearchReq=null;
								ArrayList<Group> global=sections.get(1).list;
								// Shown at once while the user waits at the end or nothing is shown
								// yet; else kept for the next scroll to the end.
								if(results.size()<=50){
									if(preloadOnReady || global.size()==0)
										global.addAll(results);
									else
										preloadedSearch.addAll(results);
								}else{
									// A first page of 100 is split: 50 are shown at once and 50
									// buffered, so the next scroll to the end shows more without
									// waiting.
									global.addAll(results.subList(0, 50));
									preloadedSearch.addAll(results.subList(50, results.size()));
								}
								// An empty page or the total reached ends paging and hides the footer.
								moreAvailable=results.size()>0 && global.size()+preloadedSearch.size()<cnt;
								updateList();
								footerView.setVisible(moreAvailable || preloadedSearch.size()>0);
								// The user is still waiting at the end, so this loadMore shows
								// what was just buffered and starts the following request.
								if(preloadOnReady){
									preloadOnReady=false;
									loadMore();
								}
							}catch (Exception x){
								// Errors from a reply that arrives after the sections changed are
								// logged and the reply is dropped.
								Log.w("vk", x);
							}
						}

						@Override
						public void fail(int ecode, String ename){
							// Only the request handle is cleared; paging state stays, so the next
							// scroll to the end retries the same offset.
							currentSearchReq=null;
						}
					// on the UI thread, the only one that changes the lists the adapter shows
					}).exec(this);
		}
	}
	
	/**
	 * Both steps are posted rather than run now, so they happen on the UI thread after the
	 * caller's changes to the sections are done; the image refresh waits 100 ms so it sees the
	 * rows the notify has laid out.
	 */
	public void updateList(){
		post(new Runnable() {
			@Override
			public void run(){
				adapter.notifyDataSetChanged();
			}
		});
		postDelayed(new Runnable() {
			@Override
			public void run(){
				imgLoader.updateImages();
			}
		}, 100);
	}
	
	/**
	 * Feeds the image loader the same section and row layout as GroupsAdapter, with one photo per
	 * row.
	 */
	private class GroupsPhotosAdapter extends MultiSectionImageLoaderAdapter {
		@Override
		public int getSectionCount(){
			return sections.size();
		}
		@Override
		public int getItemCount(int section){
			return sections.get(section).list.size();
		}
		@Override
		public boolean isSectionHeaderVisible(int section){
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}
		@Override
		public int getImageCountForItem(int section, int position){
			return 1;
		}
		@Override
		public String getImageURL(int section, int position, int imageIndex){
			String url=null;
			try{
				// An index that no longer exists after the sections changed yields a null URL
				// instead of an exception.
				url=sections.get(section).list.get(position).photo;
			}catch(Exception ignore){}
			return url;
		}
		@Override
		public void imageLoaded(int position, int imageIndex, final Bitmap bitmap){
			// Only rows on screen are updated; the child index is the list position minus the
			// first visible position.
			int position_=position+list.getHeaderViewsCount();
			if(position_>=list.getFirstVisiblePosition() && position_<=list.getLastVisiblePosition()){
				final View child=list.getChildAt(position_-list.getFirstVisiblePosition());
				((Activity)getContext()).runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if(child!=null){
							ImageView img=(ImageView) child.findViewById(R.id.flist_item_photo);
							if(img!=null){
								img.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}
	}
	
	private class GroupsAdapter extends MultiSectionAdapter implements SectionIndexer {

		@Override
		public View getView(int section, int position, View convertView) {
			View view=convertView;
			if(view==null){
				view=inflate(getContext(), R.layout.friend_list_item_subtitle, null);
			}
			Group f=sections.get(section).list.get(position);
			((TextView)view.findViewById(R.id.flist_item_text)).setText(f.name);
			// Type 0 rows show the closed state (0 open, 1 closed, 2 private), type 2 a public
			// page, type 1 the start date; any other type or state leaves the subtitle empty.
			String subtitle="";
			if(f.type==0){
				switch(f.isClosed){
					case 0:
						subtitle=getResources().getString(R.string.open_group);
						break;
					case 1:
						subtitle=getResources().getString(R.string.closed_group);
						break;
					case 2:
						subtitle=getResources().getString(R.string.private_group);
						break;
				}
			}else if(f.type==2){ // public page
				subtitle=getResources().getString(R.string.public_page);
			}else if(f.type==1){
				subtitle=Global.langDate(getResources(), f.startTime);
			}
			((TextView)view.findViewById(R.id.flist_item_subtext)).setText(subtitle);
			view.findViewById(R.id.flist_item_online).setVisibility(GONE);
			// Cached photos show at once; others get the placeholder until imageLoaded fills in
			// the visible row.
			if(imgLoader.isAlreadyLoaded(f.photo))
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(f.photo));
			else
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.group_placeholder);
			return view;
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
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}

		@Override
		public int getPositionForSection(int section) {
			// A section index past the end maps to the top of the list rather than failing.
			return section>=sections.size() ? 0 : sections.get(section).startPos;
		}

		@Override
		public Object[] getSections() {
			// Fast-scroll labels come from Section.toString, which prefers shortTitle over title.
			return sections.toArray(new Section[0]);
		}
		
	}
	
	public void setSelectionListener(SelectionListener sl){
		selListener=sl;
	}
	
	private class Section{
		public ArrayList<Group> list;
		public String title;
		public int startPos;
		public String shortTitle=null;
		@Override
		public String toString(){
			return shortTitle==null ? title : shortTitle;
		}
	}

	@Override
	public void onRefresh(){
		Groups.reload(true);
	}

	@Override
	public void onScrolled(float offset){

	}

	@Override
	public String getLastUpdatedTime(){
		return null;
	}

	public interface SelectionListener{
		public void onItemSelected(Group itm);
	}
}
