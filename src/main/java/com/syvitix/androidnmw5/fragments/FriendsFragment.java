/*
 * Builds a friends screen in onAttach. It is a tab strip over a pager showing all friends, online
 * friends and a third page, wrapped in a frame with a spinner and an error view. For the current
 * user the friends list is read from the Friends store, and broadcasts trigger refreshes; for
 * another user, update() runs a FriendsGet request whose callback fills the lists and the mutual
 * set. The friends list, the counts and the titles are shared: each data change recounts them and
 * calls updateTabs, which the pager adapter and tab strip read back. A search view in the action
 * bar filters the first page and hides the tabs while a query is typed.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.syvitix.androidnmw5.FriendRequestsView;
import com.syvitix.androidnmw5.FriendsView;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.LongPollService;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.FriendsGet;
import com.syvitix.androidnmw5.data.Friends;
import com.syvitix.androidnmw5.ui.ErrorView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FriendsFragment extends SherlockFragment {

	private PagerSlidingTabStrip tabbar;
	private FriendsView friendsView, mutualView, onlineView;
	private FriendRequestsView requestsView;
	private LinearLayout contentView;
	private ViewPager pager;
	private ErrorView errorView;
	private ProgressBar progress;
	private FrameLayout contentWrap;
	private SearchView searchView;
	/**
	 * Replaced in onAttach by the "uid" argument; comparing it with Global.uid decides own-list
	 * versus other-user behaviour throughout.
	 */
	private int uid=Global.uid;
	private int selTab=0, prev;
	private int allCount, onlineCount;
	/**
	 * reqsLoaded keeps requestsView.loadData to one call, on the first visit to page 2; listHeard
	 * turns true on the first FRIEND_LIST_CHANGED and from then on keeps the own-list spinner
	 * hidden.
	 */
	private boolean reqsLoaded=false, listHeard=false;
	/**
	 * The same list object is handed to friendsView and onlineView, so update clears and refills
	 * it in place, and the presence receiver edits its entries directly.
	 */
	private ArrayList<UserProfile> friends=new ArrayList<UserProfile>();
	/**
	 * Filled only in the other-user success callback; its size decides whether a third page and a
	 * mutual title exist.
	 */
	private ArrayList<UserProfile> mutual=new ArrayList<UserProfile>();
	/**
	 * Index i holds the title of pager page i; rebuilt from scratch by updateTabs.
	 */
	private ArrayList<CharSequence> titles=new ArrayList<CharSequence>();
	private ArrayList<Object> lists=new ArrayList<Object>();

	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments bundle.
		uid=getArguments().getInt("uid", Global.uid);
		registerReceiver();
		SherlockFragmentActivity sa=getSherlockActivity();
		sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		sa.getSupportActionBar().setDisplayShowTitleEnabled(true);
		if(getArguments().containsKey("title"))
			sa.setTitle(getArguments().getCharSequence("title"));
		else
			sa.setTitle(R.string.friends);

		// All views are built here rather than in onCreateView, which only returns contentWrap.
		tabbar=new PagerSlidingTabStrip(act);
		tabbar.setBackgroundResource(R.color.tab_bg);
		tabbar.setIndicatorColorResource(R.color.tab_indicator);

		friendsView=new FriendsView(act);
		contentView=new LinearLayout(act);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.addView(tabbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.scale(48)));

		pager=new ViewPager(act){
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev){
				// While a query is active the pager takes no swipes, so the user stays on page 0,
				// the only page the filter applies to.
				return !searching && super.onInterceptTouchEvent(ev);
			}
		};
		contentView.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pager.setAdapter(new FriendsPagerAdapter());
		tabbar.setViewPager(pager);
		// onlineView is still null at this point, so only the tab strip is told of the titles.
		updateTabs();

		onlineView=new FriendsView(act);

		// In select mode neither third-page view is created, matching getCount, which then reports
		// only two pages.
		if(!getArguments().getBoolean("select")){
			if(uid!=Global.uid){
				mutualView=new FriendsView(act);
				mutualView.setUserSections(false);
			}else{
				requestsView=new FriendRequestsView(act);
			}
		}

		tabbar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos){
				selTab=pos;
				// Page 2 of the own list is requestsView; it loads lazily on first selection. In
				// select mode there is no page 2, so the null requestsView is never reached.
				if(pos==2 && uid==Global.uid && !reqsLoaded){
					requestsView.loadData();
					reqsLoaded=true;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

			@Override
			public void onPageScrollStateChanged(int state){}
		});

		searchView=new SearchView(sa.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		// Restyle the search button icon and hint color through the SearchView's private fields
		try{
			// A missing field or a failed cast drops into the empty catch and leaves the default
			// look.
			Field searchField=SearchView.class.getDeclaredField("mSearchButton");
			searchField.setAccessible(true);
			((ImageView)searchField.get(searchView)).setImageResource(R.drawable.ic_ab_search);
			searchField=SearchView.class.getDeclaredField("mSearchPlate");
			searchField.setAccessible(true);
			((TextView)((LinearLayout)searchField.get(searchView)).getChildAt(0)).setHintTextColor(0x80ffffff);
		}catch(Exception ignore){}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query){
				// Hides the keyboard and drops focus; returning false lets SearchView carry on
				// with its own submit handling.
				View focus=getActivity().getCurrentFocus();
				if(focus!=null){
					InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
					focus.clearFocus();
				}
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText){
				// Only a change between empty and non-empty text toggles the tabs; entering search
				// jumps to page 0 without animation, because only friendsView gets the filter.
				boolean ns=newText!=null && newText.length()>0;
				if(ns!=searching){
					searching=ns;
					if(searching){
						tabbar.setVisibility(View.GONE);
						pager.setCurrentItem(0, false);
					}else{
						tabbar.setVisibility(View.VISIBLE);
					}
				}
				friendsView.updateFilter(newText);
				return false;
			}
		});

		// The frame stacks content, a centered 40-unit spinner and a hidden error view; update and
		// its callbacks choose which one shows by toggling visibility.
		progress=new ProgressBar(act);
		contentWrap=new FrameLayout(act);
		contentWrap.addView(contentView);
		contentWrap.setBackgroundColor(Color.WHITE);
		contentWrap.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));
		errorView=(ErrorView)View.inflate(act, R.layout.error, null);
		errorView.setVisibility(View.GONE);
		contentWrap.addView(errorView);

		errorView.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				update();
			}
		});

		setHasOptionsMenu(true);

		update();

		// In select mode, tapping a user on the all or online page returns it as the "user" extra
		// with RESULT_OK and closes the activity.
		if(getArguments().getBoolean("select")){
			FriendsView.SelectionListener sl=new FriendsView.SelectionListener() {
				@Override
				public void onItemSelected(UserProfile p){
					Intent res=new Intent();
					res.putExtra("user", p);
					getActivity().setResult(Activity.RESULT_OK, res);
					getActivity().finish();
				}
			};
			friendsView.setSelectionListener(sl);
			onlineView.setSelectionListener(sl);
		}

		// Pull-to-refresh is wired only for another user's lists, where it refetches through
		// update.
		if(uid!=Global.uid){
			friendsView.setRefreshListener(refreshListener);
			onlineView.setRefreshListener(refreshListener);
			// In select mode there is no mutual page.
			if(mutualView!=null)
				mutualView.setRefreshListener(refreshListener);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// The search item is always shown in the bar, with searchView as its action view.
		MenuItem search=menu.add(R.string.search);
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		search.setActionView(searchView);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Example: own list with 0 requests gives all, online, recommendations; with 5 requests the
	 * first branch fails, mutual is empty for the own list, so the titles are all, online, friend
	 * requests. Another user with 4 mutual friends gives all, online, a mutual title; with none,
	 * just two titles.
	 */
	private void updateTabs(){
		titles.clear();
		titles.add(Global.langPlural(R.array.friends_tab_all, allCount, getResources()));
		titles.add(Global.langPlural(R.array.friends_tab_online, onlineCount, getResources()));
		if(uid==Global.uid && LongPollService.numFriendRequests==0)
			titles.add(getString(R.string.recommendations));
		else if(mutual.size()>0)
			titles.add(Global.langPlural(R.array.friends_mutual, mutual.size(), getResources()));
		if(LongPollService.numFriendRequests>0 && uid==Global.uid)
			titles.add(getString(R.string.friend_requests));

		// The page count may have changed (the mutual page comes with its data); the pager hears of
		// it once its pages exist.
		if(onlineView!=null)
			pager.getAdapter().notifyDataSetChanged();
		// The strip re-reads titles and badge values from the adapter.
		tabbar.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return contentWrap;
	}

	/**
	 * Listens for the list's changes; called from onAttach once uid is known, before the first
	 * update, so that a load which ends while the screen is still being built is heard.
	 */
	private void registerReceiver(){
		IntentFilter filter=new IntentFilter();
		// List, request and counter actions are only heard for the own list; presence is heard for
		// every list.
		if(uid==0 || uid==Global.uid){
			filter.addAction("com.syvitix.androidnmw5.FRIEND_LIST_CHANGED");
			filter.addAction("com.syvitix.androidnmw5.FRIEND_REQUESTS_CHANGED");
			// new counters from the update channel change the requests tab's title and badge too
			filter.addAction("com.syvitix.androidnmw5.COUNTERS_UPDATED");
		}
		filter.addAction("com.syvitix.androidnmw5.USER_PRESENCE");
		// Registered on the application context, so onDestroy must unregister it; the catch there
		// absorbs a failed unregister.
		VKApplication.context.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception ignore){}
	}

	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			// Broadcasts that arrive while the fragment is not added are dropped, since the views
			// may not be usable.
			if(!isAdded())
				return;
			if("com.syvitix.androidnmw5.FRIEND_LIST_CHANGED".equals(intent.getAction())){
				// a load has come back, done or failed: the spinner goes either way
				listHeard=true;
				update();
			}
			// These change only titles and the requests badge, not the lists.
			if("com.syvitix.androidnmw5.FRIEND_REQUESTS_CHANGED".equals(intent.getAction()) || "com.syvitix.androidnmw5.COUNTERS_UPDATED".equals(intent.getAction()))
				updateTabs();
			if("com.syvitix.androidnmw5.USER_PRESENCE".equals(intent.getAction())){
				Log.i("vk", "user presence "+intent.getIntExtra("uid", 0)+" "+intent.getIntExtra("online", 0));
				int u=intent.getIntExtra("uid", 0);
				// Only the first friend with a matching uid is changed; an unknown uid changes
				// nothing, but the count below is still redone.
				for(UserProfile user:friends){
					if(user.uid==u){
						user.online=intent.getIntExtra("online", 0);
						break;
					}
				}
				// Recounted over the whole list: with 3 friends, 1 online, and a presence event
				// marking a second one online, onlineCount becomes 2.
				onlineCount=0;
				for(UserProfile user:friends)
					if(user.online>0)
						onlineCount++;
				onlineView.updateOnline();
				// the dots of the other pages follow
				friendsView.updateList();
				if(mutualView!=null)
					mutualView.updateList();
				updateTabs();
			}
		}
	};

	private FriendsView.RefreshListener refreshListener=new FriendsView.RefreshListener() {
		@Override
		public void onRefresh(){
			update();
		}
	};

	/**
	 * The own list is read synchronously from the Friends store; another user's list is fetched
	 * asynchronously and applied in the callback.
	 */
	private void update(){
		if(uid==Global.uid){
			friends.clear();
			Friends.getFriends(friends);
			// The spinner stays until the store's first load has come (FRIEND_LIST_CHANGED).
			progress.setVisibility(friends.isEmpty() && !Friends.isLoaded() && !listHeard ? View.VISIBLE : View.GONE);
			friendsView.setData(friends, uid==0 || uid==Global.uid);
			onlineView.setShowOnline(true);
			onlineView.setData(friends, false);
			allCount=friends.size();
			onlineCount=0;
			for(UserProfile u:friends){
				if(u.online>0)
					onlineCount++;
			}
			updateTabs();
		}else{
			// The spinner replaces the content only while nothing has been loaded yet; a refresh
			// with data keeps the old list visible until the new one arrives.
			if(friends.size()==0){
				contentView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
			new FriendsGet(uid, false).setCallback(new FriendsGet.Callback() {
				@Override
				public void success(ArrayList<UserProfile> list){
					friends.clear();
					friends.addAll(list);
					friendsView.setData(friends, false);
					onlineView.setShowOnline(true);
					onlineView.setData(friends, false);
					allCount=friends.size();
					onlineCount=0;
					for(UserProfile u:friends)
						if(u.online>0)
							onlineCount++;
					mutual.clear();
					// Friends.intersect fills mutual from the fetched list; mutualView exists only
					// outside select mode.
					Friends.intersect(friends, mutual);
					if(mutualView!=null)
						mutualView.setData(mutual, false);
					updateTabs();
					// The content animates in only on a first load, when the spinner was showing.
					if(progress.getVisibility()==View.VISIBLE){
						Global.showViewAnimated(contentView, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					// The "mutual" argument opens page 2 after every successful load.
					if(getArguments().getBoolean("mutual", false))
						pager.setCurrentItem(2, false);
				}

				@Override
				public void fail(int ecode, String emsg){
					// On failure the content stays hidden and the error view's retry calls update
					// again.
					errorView.setErrorInfo(ecode, emsg);
					Global.showViewAnimated(errorView, true, 300);
					Global.showViewAnimated(progress, false, 300);
				}
			}).exec(contentWrap);
		}
	}

	/**
	 * True while the query is non-empty; read by the pager's touch interception.
	 */
	private boolean searching=false;

	private class NavAdapter<T> extends ArrayAdapter<T> {
		public NavAdapter(Context context, int textViewResourceId, T[] objects){
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(getItem(position)==null){
				if(convertView==null)
					convertView=View.inflate(getSherlockActivity().getSupportActionBar().getThemedContext(), R.layout.spinner_item_loading, null);
			}else{
				convertView=super.getView(position, convertView, parent);
			}
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			if(getItem(position)==null){
				if(convertView==null)
					convertView=View.inflate(getSherlockActivity().getSupportActionBar().getThemedContext(), R.layout.spinner_item_loading, null);
			}else{
				convertView=super.getDropDownView(position, convertView, parent);
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int pos){
			return getItem(pos)==null ? 1 : 0;
		}

		@Override
		public int getViewTypeCount(){
			return 2;
		}
	}

	/**
	 * Pages are the long-lived views held in fields: instantiateItem adds the same view each time
	 * and destroyItem removes it, so views keep their state across page recycling.
	 */
	private class FriendsPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.BadgeTabProvider {
		@Override
		public int getCount(){
			// Three pages for the own list or when mutual friends exist; never more than two in
			// select mode.
			return ((uid==Global.uid || mutual.size()>0) && !getArguments().getBoolean("select")) ? 3 : 2;
		}

		@Override
		public boolean isViewFromObject(View p1, Object p2){
			return p1==p2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position){
			View v=null;
			switch(position){
				case 0:
					v=friendsView;
					break;
				case 1:
					v=onlineView;
					break;
				case 2:
					if(uid==Global.uid)
						v=requestsView;
					else
						v=mutualView;
			}
			container.addView(v);
			return v;
		}

		@Override
		public CharSequence getPageTitle(int pos){
			// Returns an empty title when the titles list is shorter than the page count.
			return pos<titles.size() ? titles.get(pos) : "";
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			View v=null;
			switch(position){
				case 0:
					v=friendsView;
					break;
				case 1:
					v=onlineView;
					break;
				case 2:
					if(uid==Global.uid)
						v=requestsView;
					else
						v=mutualView;
			}
			container.removeView(v);
		}

		@Override
		public String getPageBadgeValue(int position){
			// Only the own list's page 2 gets a badge: 999 gives "999", 1500 gives "1K" by integer
			// division, 2500000 gives "2.5M"; zero requests give no badge.
			if(position==2 && Global.uid==uid){
				int cnt=LongPollService.numFriendRequests;
				if(cnt>0){
					if(cnt<1000)
						return cnt+"";
					else if(cnt>=1000 && cnt<1000000)
						return (cnt/1000)+"K";
					else if(cnt>=1000000)
						return String.format("%.1fM", cnt/1000000f);
				}
			}
			return null;
		}
	}
}
