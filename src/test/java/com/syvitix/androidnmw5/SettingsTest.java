/*
 * Opens SettingsFragment through the side menu before each test and works its rows as a user
 * would. tap clicks the row whose preference has the given key, and press clicks a button of the
 * latest dialog. Each test then checks the stored preferences, the server calls or the screens
 * started for logging out, sync, the ban list, push registration, do-not-disturb, about and
 * advanced. The controller is kept so a test can recreate the screen in the middle of logging out.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends ServerTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PreferenceFragment settings;

	@Before
	public void openSettings() {
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		main = controller.get();
		openFromMenu(main, "SettingsFragment");
		// The settings fragment sits in main_content once the menu tap has been idled through.
		settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Taps the row of the preference, as a user would. */
	private Preference tap(String key) {
		ListView list = find(settings.getView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Adapter items that are not Preferences, such as category rows, are skipped. A key
			// with no row fails rather than returning null.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference) item;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static void press(int button) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(button).performClick();
		// Idling runs whatever the button's handler posts, so the caller sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logOutAsksThenEndsTheSessionAndReturnsToSignIn() throws Exception {
		tap("logOut");
		press(DialogInterface.BUTTON_POSITIVE);
		// The logout finishes main only after the server call, so the test waits for it and then
		// checks that the token is cleared.
		waitFor(() -> main.isFinishing());
		assertNull(Auth.accessToken);
		assertEquals(1, server.count("auth.logout"));
		assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutStillReturnsToSignInWhenTheScreenTurnsMeanwhile() throws Exception {
		tap("logOut");
		// the stand-in answers auth.logout only once the screen has turned
		synchronized (server) {
			press(DialogInterface.BUTTON_POSITIVE);
			controller.recreate();
		}
		// main still refers to the first instance, and it is that instance the test expects to
		// finish and to start WelcomeActivity.
		waitFor(() -> main.isFinishing());
		assertNull(Auth.accessToken);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theChosenSyncOptionIsStoredAndShown() throws Exception {
		Preference sync = tap("sync");
		// The sync row starts WelcomeActivity for a result, with the action syncsettings.
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("syncsettings", ask.getAction());
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, ask).setup().get();
		// Choosing list item 1 stores sync option 1 and finishes WelcomeActivity. The result is
		// then handed back to main, which updates the row's summary.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(w.isFinishing());
		assertEquals(1, Auth.getCurrentSyncOption(main));
		shadowOf(main).receiveResult(ask, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		assertEquals(main.getString(R.string.sync_existing), sync.getSummary().toString());
	}

	@Test
	public void theBanListUnbansAPersonAndTheRowGoes() throws Exception {
		server.answer("newsfeed.getBanned", "{\"profiles\":[{\"uid\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo\":\"\",\"photo_rec\":\"\",\"photo_medium_rec\":\"\"}],"
				+ "\"groups\":[{\"gid\":3,\"name\":\"Club\",\"photo\":\"\",\"photo_medium\":\"\"}]}");
		server.answer("newsfeed.deleteBan", "1");
		tap("newsBanned");
		Activity ban = Robolectric.buildActivity(NewsfeedBanlistActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		ListView list = find(ban.findViewById(android.R.id.content), ListView.class);
		// Rows are tagged with the uid for profiles and the negative gid for groups. Unbanning 2
		// removes only its row, so -3 remains.
		waitFor(() -> list.findViewWithTag(2) != null);
		list.findViewWithTag(2).performClick();
		waitFor(() -> server.count("newsfeed.deleteBan") == 1);
		assertEquals("2", server.last("newsfeed.deleteBan").params.get("uids"));
		waitFor(() -> list.findViewWithTag(2) == null);
		assertNotNull(list.findViewWithTag(-3));
	}

	@Test
	public void pushOnRegistersTheDeviceAndOffUnregistersIt() throws Exception {
		// answer returns the server, so replies can be chained.
		server.answer("account.registerDevice", "1").answer("account.unregisterDevice", "1");
		tap("enableC2DM");
		waitFor(() -> server.count("account.registerDevice") == 1);
		// The registration token is kept in the gcm preferences under reg, and the same token is
		// sent on registering and on unregistering.
		String reg = main.getSharedPreferences("gcm", 0).getString("reg", null);
		assertEquals(reg, server.last("account.registerDevice").params.get("token"));
		// A second tap on the same row turns push off.
		tap("enableC2DM");
		waitFor(() -> server.count("account.unregisterDevice") == 1);
		assertEquals(reg, server.last("account.unregisterDevice").params.get("token"));
		// the push row that stops it clears the stored registration
		tap("stopc2dm");
		assertNull(main.getSharedPreferences("gcm", 0).getString("reg", null));
	}

	@Test
	public void doNotDisturbIsStoredShownAndCancelled() throws Exception {
		long before = System.currentTimeMillis();
		tap("dnd_hour");
		long end = PreferenceManager.getDefaultSharedPreferences(main).getLong("dnd_end", 0);
		// The stored end is now plus one hour in milliseconds. The bounds, from just before the
		// tap to just after it, allow for the time the tap took.
		assertTrue(end >= before + 3600000 && end <= System.currentTimeMillis() + 3600000);
		PreferenceCategory cat = (PreferenceCategory) settings.findPreference("cat_notify");
		assertNull(cat.findPreference("dnd_hour"));
		// Once set, the dnd_hour row is removed, and dnd_cancel shows the end passed to
		// langDateShort in seconds.
		assertEquals(main.getString(R.string.sett_dnd_desc, Global.langDateShort((int) (end / 1000))), cat.findPreference("dnd_cancel").getSummary().toString());
		tap("dnd_cancel");
		// The default of -1 tells a stored 0, which cancelling writes, apart from a missing key.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getLong("dnd_end", -1));
		assertNull(cat.findPreference("dnd_cancel"));
		// After cancelling, the rows for choosing a period, such as dnd_8hours, appear again.
		assertNotNull(cat.findPreference("dnd_8hours"));
	}

	@Test
	public void aboutAndAdvancedOpen() throws Exception {
		tap("about");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0"));
		tap("advanced");
		Activity adv = Robolectric.buildActivity(SettingsAdvancedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// refreshOnOpen is checked with freshly cleared preferences.
		assertTrue(((android.preference.CheckBoxPreference) ((android.preference.PreferenceActivity) adv).findPreference("refreshOnOpen")).isChecked());
	}
}
