/*
 * Serves as the base of the app's Robolectric tests. Before each test it starts a new ApiServer,
 * points the api_server preference at its url and stores a session for user 1, and after each test
 * it stops the server. Its static helpers serve every subclass: waitFor polls while advancing the
 * main looper, find searches a view tree, openFromMenu taps the side menu, and
 * receivedByAnotherApp collects broadcasts as a separately installed app.
 */
package com.syvitix.androidnmw5;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvitix.androidnmw5.stub.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against a fresh API server stand-in, signed in as user 1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer();
		// commit writes synchronously, so the server url is stored before any activity in the test
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", server.url()).commit();
		Auth.setSession(VKApplication.context, "token1", 1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, its clock moving on, until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is real time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each pass advances the looper's clock by 20 ms so delayed posts fire, then sleeps 5
			// ms of real time so background threads, such as those waiting on the server, can make
			// progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}

	/** The first view of class c in v's tree, or null. */
	public static <T> T find(View v, Class<T> c) {
		// The search is depth-first in child order and returns v itself when it already matches.
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		// The instanceof check in the loop condition skips the loop for views that are not groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Taps the side menu's entry for the fragment of that name, as a user would. */
	public static void openFromMenu(MainActivity main, String fragment) {
		ListView menu = (ListView) find(main.findViewById(android.R.id.content), MenuListView.class).list;
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Entries are matched by their adapter item being equal to the fragment's name. A
			// missing name fails instead of tapping anything.
			if (fragment.equals(menu.getAdapter().getItem(i))) {
				menu.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + fragment);
	}

	/** What another installed app, without the app's data permission, gets of this broadcast. */
	public static List<Intent> receivedByAnotherApp(String action) throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// The other package is installed into Robolectric's package manager, and the receiver is
		// registered exported through that package's context. Broadcasts therefore arrive as if to
		// another app, and the returned list fills as they are delivered.
		shadowOf(VKApplication.context.getPackageManager()).installPackage(other);
		final List<Intent> got = new ArrayList<Intent>();
		VKApplication.context.createPackageContext("com.example.other", 0).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, new IntentFilter(action), Context.RECEIVER_EXPORTED);
		return got;
	}
}
