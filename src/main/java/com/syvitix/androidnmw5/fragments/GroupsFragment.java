/*
 * Builds a tab strip over a two-page ViewPager with a spinner on top, all in onAttach, and
 * onCreateView hands that frame back. Both pages are filled from the Groups store by update.
 * update runs at the end of onAttach and again on every ACTION_CHANGED broadcast. The spinner goes
 * once the store is loaded or a broadcast has come. Typing in the search action view hides the
 * tabs, jumps to the groups page and passes the text to that page's filter.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.GroupsView;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.Group;
import com.syvitix.androidnmw5.data.Groups;

import java.util.ArrayList;

/**
 * The user's communities, from data.Groups: two pages of GroupsView, the groups and public pages,
 * and the events (upcoming and past). Search filters the groups and then asks the server. A tap
 * opens the community's page.
 */
public class GroupsFragment extends SherlockFragment {
	/**
	 * The adapter hands out these two views for the fragment's whole life and never makes new
	 * ones.
	 */
	private GroupsView groupsView, eventsView;
	private PagerSlidingTabStrip tabbar;
	private ViewPager pager;
	private ProgressBar progress;
	private FrameLayout contentWrap;
	private SearchView searchView;
	/**
	 * searching is whether the query is non-empty; heard is set by the first broadcast and never
	 * cleared.
	 */
	private boolean searching, heard;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast arriving after the fragment is detached changes nothing.
			if (isAdded()) {
				// a load has come back, done or failed: the spinner goes either way
				heard = true;
				update();
			}
		}
	};

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// before the first read of the store, so that a load ending while the screen is built is heard
		VKApplication.context.registerReceiver(receiver, new IntentFilter(Groups.ACTION_CHANGED), "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
		SherlockFragmentActivity sa = getSherlockActivity();
		sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		sa.getSupportActionBar().setDisplayShowTitleEnabled(true);
		sa.setTitle(R.string.menu_groups);

		groupsView = new GroupsView(act);
		eventsView = new GroupsView(act);
		tabbar = new PagerSlidingTabStrip(act);
		tabbar.setBackgroundResource(R.color.tab_bg);
		tabbar.setIndicatorColorResource(R.color.tab_indicator);
		pager = new ViewPager(act);
		pager.setAdapter(new GroupsPagerAdapter());
		tabbar.setViewPager(pager);

		LinearLayout content = new LinearLayout(act);
		content.setOrientation(LinearLayout.VERTICAL);
		// The tab strip is 48 scaled pixels high, and the pager takes the rest.
		content.addView(tabbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.scale(48)));
		content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		contentWrap = new FrameLayout(act);
		contentWrap.setBackgroundColor(0xffffffff);
		contentWrap.addView(content);
		progress = new ProgressBar(act);
		// The 40-pixel spinner sits centred over the content.
		contentWrap.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));

		// The action bar's themed context gives the search view that bar's look.
		searchView = new SearchView(sa.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// while a query is typed, only the groups page shows, filtered
				boolean s = newText != null && newText.length() > 0;
				// Only a change between empty and non-empty toggles the tabs: typing "a" hides
				// them, and clearing back to "" shows them again.
				if (s != searching) {
					searching = s;
					tabbar.setVisibility(s ? View.GONE : View.VISIBLE);
					if (s) {
						pager.setCurrentItem(0, false);
					}
				}
				// Every change reaches the filter, including the empty text that ends the search.
				groupsView.updateFilter(newText);
				return false;
			}
		});
		setHasOptionsMenu(true);
		update();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver is not registered; that is ignored here.
		try {
			VKApplication.context.unregisterReceiver(receiver);
		} catch (Exception ignore) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return contentWrap;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem search = menu.add(R.string.search);
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The search view is the item's action view, so it opens in the action bar.
		search.setActionView(searchView);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/** Shows what the store holds; the spinner stays until its first load has come. */
	private void update() {
		// Fresh lists each time, filled by the store.
		ArrayList<Group> groups = new ArrayList<Group>(), events = new ArrayList<Group>();
		Groups.getGroups(groups);
		Groups.getEvents(events);
		groupsView.setData(groups, false);
		// Only the events page gets true.
		eventsView.setData(events, true);
		// Example: the store not yet loaded and no broadcast heard keeps the spinner; either one
		// hides it.
		progress.setVisibility(Groups.isLoaded() || heard ? View.GONE : View.VISIBLE);
	}

	private class GroupsPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// The page object is the view itself.
			return v == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = position == 0 ? groupsView : eventsView;
			// The same view is added each time the page comes back, and destroyItem takes it out
			// again.
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 is the groups page, and any other position is events.
			return getString(position == 0 ? R.string.groups_tab_groups : R.string.groups_tab_events);
		}
	}
}
