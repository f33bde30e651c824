/*
 * Shows the news feed in a fragment and switches it between the main feed, recommendations, search
 * and the user's own feed lists through the action bar's list navigation. The chosen list is saved
 * in shared preferences under "feed_list": 0 for the feed, -1 for recommendations, otherwise a
 * list id. Each attach fills the spinner from NewsfeedCache and then refreshes it from the server
 * through updateLists, which also rewrites the cache. A single NewsView is built on the first
 * attach and reused afterwards. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, keeps that view in step with posts added, deleted, updated or replaced elsewhere.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.NewPostActivity;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.NewsView;
import com.syvitix.androidnmw5.NewsfeedList;
import com.syvitix.androidnmw5.NewsfeedSearchActivity;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.NewsfeedGetLists;
import com.syvitix.androidnmw5.cache.NewsfeedCache;

import java.util.ArrayList;

public class NewsFragment extends SherlockFragment {

    /**
     * Created once in onAttach and kept for the fragment's lifetime; every other method assumes
     * onAttach has already set it.
     */
    private NewsView view;
    /**
     * Holds three fixed entries (feed, recommendations, search) followed by one title per entry of
     * lists, so the list at index k is navigation position k + 3.
     */
    private ArrayAdapter<String> navAdapter;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.syvitix.androidnmw5.NEW_POST_ADDED".equals(intent.getAction())) {
                NewsEntry post = intent.getParcelableExtra("entry");
                // Only the user's own posts, or a community posting as itself, go to the top:
                // ownerID -5 with userID -5 is prepended, while ownerID -5 with userID 12 is
                // ignored.
                if (post.ownerID == Global.uid || (post.ownerID < 0 && post.ownerID == post.userID))
                    view.prepend(post);
            }
            if ("com.syvitix.androidnmw5.POST_DELETED".equals(intent.getAction()))
                view.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
            if ("com.syvitix.androidnmw5.POST_UPDATED".equals(intent.getAction())) {
                view.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0),
                        intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getIntExtra("retweets", 0),
                        intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
            }
            if ("com.syvitix.androidnmw5.POST_REPLACED".equals(intent.getAction())) {
                NewsEntry post = intent.getParcelableExtra("entry");
                // Uses the same owner rule as new posts, so a replacement is shown only where a
                // new post would have been.
                if (post.ownerID == Global.uid || (post.ownerID < 0 && post.ownerID == post.userID))
                    view.replace(post);
            }
        }
    };
    /**
     * Swallows the one navigation callback fired while the list navigation is being set up, so
     * setup is not mistaken for a user choice.
     */
    private boolean firstNav = true;
    /**
     * Server-side feed lists, in the same order as their spinner entries after the three fixed
     * ones.
     */
    private ArrayList<NewsfeedList> lists = new ArrayList<NewsfeedList>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syvitix.androidnmw5.NEW_POST_ADDED");
        filter.addAction("com.syvitix.androidnmw5.POST_DELETED");
        filter.addAction("com.syvitix.androidnmw5.POST_UPDATED");
        filter.addAction("com.syvitix.androidnmw5.POST_REPLACED");
        // Registered on the application context, so it needs only this permission-guarded filter
        // and is unregistered in onDestroy.
        VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, and that exception is dropped
        // here.
        try {
            VKApplication.context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final SherlockFragmentActivity sa = getSherlockActivity();
        sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        navAdapter = new ArrayAdapter<String>(sa.getSupportActionBar().getThemedContext(), R.layout.nav_spinner_item) {
            // The collapsed spinner always shows the currently selected item
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex(), convertView, parent);
            }
        };
        navAdapter.add(getString(R.string.newsfeed));
        navAdapter.add(getString(R.string.recommendations));
        navAdapter.add(getString(R.string.search));
        navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        ActionBar.OnNavigationListener navListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // The first callback comes from setting up the navigation, not from the user
                if (firstNav) {
                    firstNav = false;
                    return false;
                }
                if (itemPosition == 0) {
                    // Saving 0 here means the feed is restored on the next first attach.
                    NewsFragment.this.getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", 0).commit();
                    // The feed is reloaded only when setList reports true.
                    if(view.setList(0))
                    	view.loadData(true);
                }
                if (itemPosition == 1) {
                	NewsFragment.this.getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", -1).commit();
                	if(view.setList(-1))
                		view.loadData(true);
                }
                if (itemPosition == 2) {
                    // Search is not a feed, so the spinner goes back to the first entry and a
                    // separate activity is opened.
                    getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(0);
                    Intent intent = new Intent(getActivity(), NewsfeedSearchActivity.class);
                    startActivity(intent);
                }
                if (itemPosition > 2) {
                    // Converts a spinner position to a list: position 4 reads lists.get(1), whose
                    // id is saved and shown.
                    int lid = lists.get(itemPosition - 3).id;
                    NewsFragment.this.getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", lid).commit();
                    if(view.setList(lid))
                		view.loadData(true);
                }
                return false;
            }
        };
        // Each attach sets the navigation up again, and so brings its own first callback
        firstNav = true;
        sa.getSupportActionBar().setListNavigationCallbacks(navAdapter, navListener);
        sa.getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Filling from the cache first puts the list entries in place before the selection is
        // restored below and before the server answers.
        lists.clear();
        lists.addAll(NewsfeedCache.getLists());
        for (NewsfeedList list : lists)
            navAdapter.add(list.title);
        updateLists();
        // Only the first attach builds the view and restores the saved choice; later attaches keep
        // the view and the list it already shows.
        if (view == null) {
            int lid = activity.getSharedPreferences((String) null, 0).getInt("feed_list", 0);
            if (lid == -1)
                sa.getSupportActionBar().setSelectedNavigationItem(1);
            // Searches the saved id among the lists, starting at position 3. An id of 0, or one no
            // longer present, leaves the selection unchanged.
            int i = 3;
            for (NewsfeedList list : lists) {
                if (list.id == lid) {
                    sa.getSupportActionBar().setSelectedNavigationItem(i);
                    break;
                }
                i++;
            }
            view = new NewsView(getActivity());
            view.setList(lid);
        }
        // Runs on every attach, with the false flag, unlike the true used on user navigation.
        view.loadData(false);
        setHasOptionsMenu(true);
    }

    /**
     * Fetches the feed lists from the server and, if the fragment is still attached, rebuilds the
     * spinner and stores the result in the cache for the next attach.
     */
    private void updateLists() {
        new NewsfeedGetLists().setCallback(new NewsfeedGetLists.Callback() {
            @Override
            public void success(ArrayList<NewsfeedList> rlists) {
            	// After detach, getString would throw, so a late answer is dropped.
            	if(getActivity() == null)
            		return;
                // Clears and re-adds the three fixed entries so that list positions stay at index
                // + 3.
                navAdapter.clear();
                navAdapter.add(getString(R.string.newsfeed));
                navAdapter.add(getString(R.string.recommendations));
                navAdapter.add(getString(R.string.search));
                lists.clear();
                lists.addAll(rlists);
                for (NewsfeedList list : lists)
                    navAdapter.add(list.title);
                NewsfeedCache.setLists(rlists);
            }

            // On failure the cached lists already shown remain.
            @Override
            public void fail(int ecode, String emsg) {
            }
        }).exec(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.newsfeed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.newpost) {
            Intent intent = new Intent(getActivity(), NewPostActivity.class);
            startActivity(intent);
            return true;
        }
        // Other menu items are left for other handlers.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preloads newer posts only when cached entries exist and the "refreshOnOpen" setting,
        // true by default, is on.
        if (NewsfeedCache.hasEntries(getActivity()) && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("refreshOnOpen", true))
            view.preloadNew();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, not only before the fragment is destroyed.
        view.beforeDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reused view may still belong to a previous container, and a view with a parent
        // cannot be added again, so it is detached first.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }
}
