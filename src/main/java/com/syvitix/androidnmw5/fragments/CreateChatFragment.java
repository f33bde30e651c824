/*
 * Shows the friend list as a picker whose result goes back to the hosting activity. When the
 * "chat" argument is true, several friends can be picked, and a done button in the action bar
 * returns them as "users" once two or more are chosen. Otherwise, tapping one friend returns it as
 * "user", and an extra header row finishes with result code 1. A broadcast receiver is registered
 * in onAttach and removed in onDestroy; it reloads the list when the friend list changes and
 * updates online marks. onAttach builds every view, so onCreateView only hands back the list.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidnmw5.FriendsView;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.data.Friends;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CreateChatFragment extends SherlockFragment{
  private FriendsView friends;
  private SearchView searchView;
  private View sendBtn;

  /**
   * Delivered on the main thread for broadcasts sent with the app's data permission. A list change
   * reloads the whole list from Friends instead of patching it. A presence event that lacks the
   * uid or online extra passes 0 for it.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.syvitix.androidnmw5.FRIEND_LIST_CHANGED".equals(intent.getAction())) {
        ArrayList<UserProfile> fl = new ArrayList<UserProfile>();
        Friends.getFriends(fl);
        friends.setData(fl, true);
      }
      if ("com.syvitix.androidnmw5.USER_PRESENCE".equals(intent.getAction())) {
        Log.i("vk", "user presence "+intent.getIntExtra("uid", 0)+" "+intent.getIntExtra("online", 0));
        friends.setUserOnline(intent.getIntExtra("uid", 0), intent.getIntExtra("online", 0));
      }
    }
  };

  @Override
  public void onAttach(Activity act) {
    super.onAttach(act);
    registerReceiver();
    act.setTitle(getArguments().getBoolean("chat") ? R.string.create_conversation : R.string.open_chat);

    // The header row is added only in single-pick mode, through the beforeSetListAdapter hook, and
    // is not selectable, so taps on it reach only its own click listener.
    friends=new FriendsView(act) {
      @Override
      public void beforeSetListAdapter(RefreshableListView list) {
        if (!getArguments().getBoolean("chat")) {
          View hdr=View.inflate(getContext(), R.layout.create_chat, null);
          hdr.setBackgroundResource(R.drawable.highlight);
          list.addHeaderView(hdr, null, false);
          hdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              getActivity().setResult(1);
              getActivity().finish();
            }
          });
        }
      }
    };
    friends.setSelectionListener(new FriendsView.SelectionListener() {
      @Override
      public void onItemSelected(UserProfile profile) {
        // In multi-pick mode each selection change recounts the picks. With 3 chosen, the label
        // reads the welcome_next text plus " (3)" and the button is enabled in opaque white. With
        // 0 or 1, the button stays disabled in half-alpha white, and with 0 the count suffix is
        // dropped.
        if (getArguments().getBoolean("chat")) {
          int cnt=friends.getSelectedUsers().size();
          ((TextView)sendBtn.findViewById(R.id.ab_done_text)).setText(getResources().getString(R.string.welcome_next)+(cnt>0 ? " ("+cnt+")" : ""));
          if (cnt<2) {
            sendBtn.setEnabled(false);
            ((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0x80ffffff);
          } else {
            sendBtn.setEnabled(true);
            ((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0xffffffff);
          }
        } else {
          Intent intent=new Intent();
          intent.putExtra("user", profile);
          getActivity().setResult(Activity.RESULT_OK, intent);
          getActivity().finish();
        }
      }
    });
    if (getArguments().getBoolean("chat")) {
      friends.setMultiSelection();
      sendBtn=View.inflate(act, R.layout.ab_done_right, null);
      ((TextView)sendBtn.findViewById(R.id.ab_done_text)).setText(R.string.welcome_next);
      sendBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The two-user minimum is checked again on tap, independent of the button's enabled
          // state.
          if (friends.getSelectedUsers().size()>=2) {
            Intent intent=new Intent();
            intent.putExtra("users", friends.getSelectedUsers());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
          }
        }
      });
      sendBtn.setEnabled(false);
      ((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0x80ffffff);
      // Users picked earlier can be passed in as "selected" to preselect them; when the argument
      // is absent, nothing starts picked.
      ArrayList<UserProfile> sel=getArguments().getParcelableArrayList("selected");
      if (sel!=null)
        friends.setSelectedUsers(sel);
    }

    // The action bar's themed context is used so the search view matches the bar's styling.
    searchView=new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
    searchView.setQueryHint(getResources().getString(R.string.search));
    // The list is filled once here from Friends; later changes arrive only through the receiver.
    ArrayList<UserProfile> fl = new ArrayList<UserProfile>();
    Friends.getFriends(fl);
    friends.setData(fl, true);

    // Restyle private SearchView widgets through reflection
    try{
      // If either field is missing or holds another type, the exception is swallowed and the
      // search view keeps its default look.
      Field searchField=SearchView.class.getDeclaredField("mSearchButton");
      searchField.setAccessible(true);
      ((ImageView)searchField.get(searchView)).setImageResource(R.drawable.ic_ab_search);
      searchField=SearchView.class.getDeclaredField("mSearchPlate");
      searchField.setAccessible(true);
      ((TextView)((LinearLayout)searchField.get(searchView)).getChildAt(0)).setHintTextColor(0x80ffffff);
    }catch (Exception x){}

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      public boolean onQueryTextChange(String newText) {
        if (newText!=null && newText.length()>0) {}
        // Every text change re-filters the list, including clearing the text; returning false
        // leaves the SearchView's default handling in place.
        friends.updateFilter(newText);
        return false;
      }
      public boolean onQueryTextSubmit(String query) {
        return false;
      }
    });
    // Without this, onCreateOptionsMenu would not be called, so neither the search view nor the
    // done button would appear.
    setHasOptionsMenu(true);
  }

  /**
   * Called from onAttach before the list is first read, so that a load of the friend list which
   * ends while the screen is still being built is heard.
   */
  private void registerReceiver() {
    IntentFilter filter=new IntentFilter();
    filter.addAction("com.syvitix.androidnmw5.USER_PRESENCE");
    filter.addAction("com.syvitix.androidnmw5.FRIEND_LIST_CHANGED");
    VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters on the same application context used in registerReceiver; otherwise broadcasts
    // would keep reaching a list that is no longer shown.
    VKApplication.context.unregisterReceiver(receiver);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    MenuItem search=menu.add(R.string.search);
    search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    search.setActionView(searchView);
    // sendBtn is only created in multi-pick mode, so single-pick screens show search alone.
    if (sendBtn!=null){
      MenuItem item=menu.add(R.string.send);
      item.setActionView(sendBtn);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return friends;
  }
}
