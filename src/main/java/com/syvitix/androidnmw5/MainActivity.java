/*
 * Hosts the app's main screen. With no access token it hands off to WelcomeActivity and stops.
 * Otherwise it starts LongPollService, wraps a content frame in the MenuOverlayView and fills the
 * menu from SCREENS and TITLES, two arrays read by the same index. Picking a row, or starting
 * fresh, calls showScreen, which builds the fragment by reflection and swaps it into the frame
 * through either the support or the framework fragment manager. A counters broadcast refreshes the
 * menu and the action bar badge, and the chosen index survives recreation through the saved state.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.ui.MenuOverlayView;

/**
 * The start: signs in when there is no session, else shows the side menu with the current
 * screen as its content.
 */
public class MainActivity extends SherlockFragmentActivity {
	/** The side menu's screens, by fragment name; SettingsFragment is a framework fragment. */
	private static final String[] SCREENS = {"ProfileFragment", "NewsFragment", "FeedbackFragment", "DialogsFragment", "FriendsFragment", "GroupsFragment", "PhotoAlbumsListFragment", "VideoListFragment", "AudioListFragment", "DocumentsFragment", "SettingsFragment"};
	/**
	 * TITLES[i] is the title of SCREENS[i], so the two arrays must keep the same length and order;
	 * showScreen and MenuAdapter index both with one number.
	 */
	private static final int[] TITLES = {R.string.profile, R.string.newsfeed, R.string.feedback, R.string.messages, R.string.friends, R.string.menu_groups, R.string.menu_photos, R.string.videos, R.string.menu_music, R.string.docs, R.string.menu_settings};

	private MenuOverlayView menu;
	private TextView badge;
	/**
	 * Index into SCREENS of the shown screen. It is -1 until showScreen succeeds, and it is saved
	 * in onSaveInstanceState.
	 */
	private int screen = -1;

	/**
	 * Runs on each counters broadcast: it redraws the menu's user info and counters, then the
	 * badge.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			menu.updateInfo();
			updateBadge();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// With no session nothing below runs, so menu stays null; onDestroy relies on that to skip
		// unregistering a receiver that was never registered.
		if (Auth.accessToken == null) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return;
		}
		startService(new Intent(this, LongPollService.class));

		menu = new MenuOverlayView(this);
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.main_content);
		content.setBackgroundColor(0xffffffff);
		// The frame becomes the menu view's child and carries the id that showScreen's fragment
		// transactions target.
		menu.addView(content);
		setContentView(menu);
		menu.requestFocus();
		menu.getListView().list.setAdapter(new MenuAdapter());
		menu.getListView().list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header, the user's own row: the first screen, the profile
				showScreen(position);
				menu.closeMenu();
			}
		});

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		badge = new TextView(this);
		badge.setId(R.id.badge);
		badge.setBackgroundResource(R.drawable.badge_head);
		badge.setTextColor(0xff3f6797);
		badge.setGravity(Gravity.CENTER);
		badge.setPadding(Global.scale(6), Global.scale(-1), Global.scale(6), 0);
		// The badge sits at the left of the bar's custom area, vertically centred and sized to its
		// text.
		bar.setCustomView(badge, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		bar.setDisplayShowCustomEnabled(true);
		updateBadge();

		// Only senders that hold the ACCESS_DATA permission reach this receiver, and it stays
		// registered until onDestroy.
		registerReceiver(receiver, new IntentFilter("com.syvitix.androidnmw5.COUNTERS_UPDATED"), "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
		// After recreation the fragment manager brings back the old content itself, so only the
		// index and the title are restored. A fresh start shows index 1, the news feed, or index 0
		// if SCREENS holds just one entry.
		if (icicle != null) {
			screen = icicle.getInt("screen");
			setTitle(TITLES[screen]);
		} else if (SCREENS.length > 0) {
			showScreen(Math.min(1, SCREENS.length - 1));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (menu != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putInt("screen", screen);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Global.currentContext points at this activity whenever it comes to the front.
		Global.currentContext = this;
	}

	private void updateBadge() {
		// The badge shows notifications plus friend requests: 2 and 1 give "3", and a sum of 0
		// hides it.
		int n = LongPollService.numNotifications + LongPollService.numFriendRequests;
		badge.setText(Integer.toString(n));
		badge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
	}

	/** Opens the menu's screen i as the content. */
	public void showScreen(int i) {
		Object f;
		// The class name is built from SCREENS. Any failure to find or create the class is logged
		// and leaves screen, title and content unchanged.
		try {
			f = Class.forName("com.syvitix.androidnmw5.fragments." + SCREENS[i]).newInstance();
		} catch (Exception x) {
			Log.w("vk", x);
			return;
		}
		screen = i;
		setTitle(TITLES[i]);
		// each screen sets the navigation it needs as it attaches
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Both managers are checked because the frame may hold a fragment of either kind. A
		// fragment of the other kind is removed before the replace, so the two kinds never share
		// the frame.
		android.support.v4.app.Fragment old = getSupportFragmentManager().findFragmentById(R.id.main_content);
		android.app.Fragment oldFw = getFragmentManager().findFragmentById(R.id.main_content);
		if (f instanceof android.app.Fragment) {
			if (old != null) {
				getSupportFragmentManager().beginTransaction().remove(old).commit();
			}
			getFragmentManager().beginTransaction().replace(R.id.main_content, (android.app.Fragment) f).commit();
		} else {
			android.support.v4.app.Fragment sf = (android.support.v4.app.Fragment) f;
			Bundle args = new Bundle();
			// the own profile and documents name their owner; the other screens default to the user;
			// the own photos come with the friends' photo news
			args.putInt("ProfileFragment".equals(SCREENS[i]) ? "id" : "oid", Global.uid);
			args.putBoolean("news", true);
			sf.setArguments(args);
			if (oldFw != null) {
				getFragmentManager().beginTransaction().remove(oldFw).commit();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.main_content, sf).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button toggles the side menu instead of going up.
			if (menu.isMenuOpen()) {
				menu.closeMenu();
			} else {
				menu.openMenu();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static void showAbout(Activity act) {
		// When the package info can't be read, the version stays empty in the about text.
		String version = "";
		try {
			version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException x) {
		}
		new VKAlertDialog.Builder(act)
				.setTitle(R.string.app_name)
				.setMessage(act.getString(R.string.about_text, version))
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/** Back to sign-in, once the session has ended. */
	public void restartAfterLogout() {
		startActivity(new Intent(this, WelcomeActivity.class));
		finish();
	}

	/**
	 * Lists SCREENS from index 1 on. The profile, index 0, is reached through the list header, so
	 * the adapter has one row fewer than SCREENS.
	 */
	private class MenuAdapter extends BaseAdapter {
		public int getCount() {
			return SCREENS.length - 1;
		}

		public Object getItem(int position) {
			return SCREENS[position + 1];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(MainActivity.this, R.layout.menu_item, null);
			}
			String name = SCREENS[position + 1];
			((TextView) view.findViewById(R.id.menu_item_title)).setText(TITLES[position + 1]);
			// Only the feedback and friends rows carry a counter, taken from the same
			// LongPollService fields that the badge sums.
			int count = "FeedbackFragment".equals(name) ? LongPollService.numNotifications : "FriendsFragment".equals(name) ? LongPollService.numFriendRequests : 0;
			TextView counter = (TextView) view.findViewById(R.id.menu_item_counter);
			counter.setText(Integer.toString(count));
			counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
