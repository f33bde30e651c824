package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.syvitix.androidnmw5.api.FriendsGet;
import com.syvitix.androidnmw5.cache.Cache;
import com.syvitix.androidnmw5.data.Friends;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The friends screen and its tabs, friend requests, search, the friend picker of a new
 * conversation, and the friend store with the retry queue, against the API server stand-in.
 */
public class FriendsTest extends ServerTest {
	/**
	 * Rows of uid, first name, last name and online flag; only Sam and Dana are online, which is
	 * why the tests expect "2 online".
	 */
	static final String[][] FIVE = {{"2", "Sam", "Reed", "1"}, {"3", "Kim", "Lane", "0"}, {"4", "Dana", "Fox", "1"}, {"5", "Lee", "Park", "0"}, {"6", "Maya", "Stone", "0"}};

	static String user(String uid, String first, String last, String online) {
		// uid and online go into the JSON unquoted, so they must be numeric strings; the photo
		// fields are always empty.
		return "{\"uid\":" + uid + ",\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\",\"photo_rec\":\"\",\"photo_medium_rec\":\"\",\"online\":" + online + "}";
	}

	/** execute.getMyFriends' reply: the friends, with their names' case forms beside. */
	static String myFriends(String[][] users) {
		// Builds three parallel arrays, adding a comma only before the second and later elements;
		// `ff` holds the first names and `fl` the last names, in the same order as `f`.
		StringBuilder f = new StringBuilder(), ff = new StringBuilder(), fl = new StringBuilder();
		for (String[] u : users) {
			f.append(f.length() > 0 ? "," : "").append(user(u[0], u[1], u[2], u[3]));
			ff.append(ff.length() > 0 ? "," : "").append('"').append(u[1]).append('"');
			fl.append(fl.length() > 0 ? "," : "").append('"').append(u[2]).append('"');
		}
		// For `FIVE[0]` alone this gives {"f":[{"uid":2,...}],"ff":["Sam"],"fl":["Reed"]}.
		return "{\"f\":[" + f + "],\"ff\":[" + ff + "],\"fl\":[" + fl + "]}";
	}

	/** A page of execute.getFullFriendRequests with these requesters (uid, first, last, message). */
	static String requests(String[]... reqs) {
		StringBuilder f = new StringBuilder(), p = new StringBuilder();
		for (String[] r : reqs) {
			// The message goes in without escaping, so test messages must not contain quotes; the
			// profiles in `p` are always offline.
			f.append(f.length() > 0 ? "," : "").append("{\"uid\":").append(r[0]).append(",\"message\":\"").append(r[3]).append("\"}");
			p.append(p.length() > 0 ? "," : "").append(user(r[0], r[1], r[2], "0"));
		}
		return "{\"f\":[" + f + "],\"p\":[" + p + "],\"c\":[],\"cn\":[],\"mc\":0}";
	}

	/**
	 * A suggestions reply with the single user Ivy Cole (uid 9).
	 */
	static final String SUGGESTIONS = "{\"f\":[" + user("9", "Ivy", "Cole", "0") + "],\"ct\":[],\"cn\":[],\"mc\":0}";

	@Before
	public void setUp() throws Exception {
		// These counters are static and outlive a test, so each test starts from zero; the long
		// retry delay keeps the retry queue from firing unless a test lowers it.
		LongPollService.numFriendRequests = 0;
		LongPollService.numNotifications = 0;
		Cache.retryDelay = 30000;
		loadFriends(FIVE);
	}

	@After
	public void tearDown() {
		LongPollService.numFriendRequests = 0;
		LongPollService.numNotifications = 0;
		Cache.retryDelay = 30000;
	}

	/** Makes the friend store hold exactly these users, as the server gives them. */
	void loadFriends(String[][] users) throws Exception {
		// The answer is set before polling, so every reload from here on gets these users.
		server.answer("execute.getMyFriends", myFriends(users));
		final int before = server.count("execute.getMyFriends");
		waitFor(() -> {
			// Both checks are needed: the store's size alone could already match from an earlier
			// test, so a new `getMyFriends` call must also have been made.
			if (server.count("execute.getMyFriends") > before && store().size() == users.length) {
				return true;
			}
			// Asks for a reload again on each unsuccessful poll until the store has caught up.
			Friends.reload(true);
			return false;
		});
	}

	/**
	 * Returns a fresh list filled by `Friends.getFriends`, so a test can keep it after the store
	 * changes.
	 */
	static ArrayList<UserProfile> store() {
		ArrayList<UserProfile> l = new ArrayList<UserProfile>();
		Friends.getFriends(l);
		return l;
	}

	/** The list's rows as text: "[title]" for a section title, the name for a user. */
	static List<String> rows(ListView list) {
		// Walks the adapter, not the on-screen children, so rows scrolled out of view are still
		// listed.
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.flist_item_text);
			if (name != null) {
				r.add(name.getText().toString());
			} else if (v instanceof TextView && list.getAdapter().getItemViewType(i) >= 0) {
				r.add("[" + ((TextView) v).getText() + "]");
			}
		}
		return r;
	}

	/** Taps the first row whose name is this, as the list would. */
	static void tap(ListView list, String name) {
		// Matches on the adapter index, so `performItemClick` gets the same position and id that a
		// real tap would pass to the listener.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(R.id.flist_item_text);
			if (t != null && name.equals(t.getText().toString())) {
				list.performItemClick(v, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		// Fails the test at once rather than letting a later assertion fail on a missing result.
		throw new AssertionError("no row " + name);
	}

	static ListView listOf(View v) {
		return find(v, ListView.class);
	}

	private MainActivity openFriends() {
		// Runs the whole activity lifecycle and makes it visible before the side menu opens the
		// friends fragment.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "FriendsFragment");
		return main;
	}

	private static Activity open(String fragment, Bundle args) {
		// `FragmentWrapperActivity` hosts the fragment named in "class" with the bundle in "args".
		Intent intent = new Intent(VKApplication.context, FragmentWrapperActivity.class).putExtra("class", fragment).putExtra("args", args);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().visible().get();
	}

	private static <T> T field(Object o, String name) {
		// Reads a private field; the result is cast unchecked, so the caller's target type must
		// match the field.
		return ReflectionHelpers.getField(o, name);
	}

	@Test
	public void friendsShowInSectionsWithTheOnlineTabAndTheRequestsBadge() throws Exception {
		// Set before opening, so the third tab is built as the requests tab with a badge.
		LongPollService.numFriendRequests = 2;
		MainActivity main = openFriends();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		ViewPager pager = field(f, "pager");
		FriendsView all = field(f, "friendsView"), online = field(f, "onlineView");

		// The important friends come first in server order, followed by one section per first-name
		// letter: 1 + 5 + 5 × 2 = 16 rows.
		assertEquals(List.of("[Important friends]", "Sam Reed", "Kim Lane", "Dana Fox", "Lee Park", "Maya Stone",
				"[D]", "Dana Fox", "[K]", "Kim Lane", "[L]", "Lee Park", "[M]", "Maya Stone", "[S]", "Sam Reed"), rows(listOf(all)));
		assertEquals(List.of("Sam Reed", "Dana Fox"), rows(listOf(online)));
		// The pages are all friends, online friends and friend requests.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("5 friends", pager.getAdapter().getPageTitle(0).toString());
		assertEquals("2 online", pager.getAdapter().getPageTitle(1).toString());
		assertEquals(main.getString(R.string.friend_requests), pager.getAdapter().getPageTitle(2).toString());
		assertEquals("2", ((PagerSlidingTabStrip.BadgeTabProvider) pager.getAdapter()).getPageBadgeValue(2));
		// the green dot shows for the online friends only
		ListView list = listOf(all);
		// Sam and Kim are at adapter positions 2 and 3, one more than their indexes in `rows()`,
		// because `rows()` leaves out one entry before Sam.
		View sam = list.getAdapter().getView(2, null, list), kim = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, sam.findViewById(R.id.flist_item_online).getVisibility());
		assertEquals(View.GONE, kim.findViewById(R.id.flist_item_online).getVisibility());

		// Kim comes online: the online tab and its title follow
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.USER_PRESENCE").putExtra("uid", 3).putExtra("online", 1), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
		waitFor(() -> rows(listOf(online)).size() == 3);
		assertEquals(List.of("Sam Reed", "Kim Lane", "Dana Fox"), rows(listOf(online)));
		assertEquals("3 online", pager.getAdapter().getPageTitle(1).toString());
		// The `FriendsView` of all friends updates Kim's green dot in place, without a reload.
		assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.flist_item_online).getVisibility());
	}

	@Test
	public void aTapOpensTheProfileAndPullingOrTheUpdateChannelReloads() throws Exception {
		MainActivity main = openFriends();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		FriendsView all = field(f, "friendsView");
		ViewPager pager = field(f, "pager");
		// without requests the third tab is the suggestions
		assertEquals(main.getString(R.string.recommendations), pager.getAdapter().getPageTitle(2).toString());
		assertNull(((PagerSlidingTabStrip.BadgeTabProvider) pager.getAdapter()).getPageBadgeValue(2));

		tap(listOf(all), "Kim Lane");
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals("ProfileFragment", profile.getStringExtra("class"));
		// A friend opens as a `ProfileFragment` whose "id" is the friend's uid, 3 for Kim.
		assertEquals(3, profile.getBundleExtra("args").getInt("id"));

		// pull to refresh: Friends.reload, and its FRIEND_LIST_CHANGED brings the new list
		server.answer("execute.getMyFriends", myFriends(new String[][]{FIVE[0], FIVE[1]}));
		int n = server.count("execute.getMyFriends");
		all.onRefresh();
		waitFor(() -> "2 friends".equals(pager.getAdapter().getPageTitle(0).toString()));
		// Exactly one new call, so the refresh loads once and not again when the change notice
		// arrives.
		assertEquals(n + 1, server.count("execute.getMyFriends"));
		// `subList(1, 3)` skips the "[Important friends]" title.
		assertEquals(List.of("Sam Reed", "Kim Lane"), rows(listOf(all)).subList(1, 3));

		// the update channel's [101]: the list changed on the server
		server.answer("execute.getMyFriends", myFriends(FIVE));
		// The update channel only runs inside a started `LongPollService`; the arguments are the
		// start flags 0 and start id 1.
		ServiceController<LongPollService> service = Robolectric.buildService(LongPollService.class).create().startCommand(0, 1);
		try {
			// Pushes the update [101] through the channel; the service answers it by reloading the
			// list, which now has five friends again.
			server.update("[101]");
			waitFor(() -> "5 friends".equals(pager.getAdapter().getPageTitle(0).toString()));
			assertEquals(5, store().size());
		} finally {
			// Destroyed in `finally` so the service cannot outlive a failing test.
			service.destroy();
		}
	}

	/** The requests page of the signed-in user's friends screen, loaded. */
	private ListView requestsPage(MainActivity main) throws Exception {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		ViewPager pager = field(f, "pager");
		// Switches to the third page before reading `requestsView`.
		pager.setCurrentItem(2);
		FriendRequestsView rv = field(f, "requestsView");
		return listOf(rv);
	}

	/** The request row on screen of the user of that name. */
	private static View requestRow(ListView list, String name) throws Exception {
		// A one-element array lets the lambda hand out the row it found.
		View[] found = new View[1];
		waitFor(() -> {
			// Looks only at laid-out children, so this also waits until the row is actually on
			// screen.
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = (TextView) list.getChildAt(i).findViewById(R.id.friend_req_name);
				if (t != null && name.equals(t.getText().toString())) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void acceptingAndDecliningRequestsSendThemAndUpdateTheCounters() throws Exception {
		LongPollService.numFriendRequests = 2;
		// The menu badge later reads 2 and then 1, which is the request count plus this
		// notification count: 1 + 1 and then 0 + 1.
		LongPollService.numNotifications = 1;
		server.answer("execute.getFullFriendRequests", requests(new String[]{"7", "Nora", "Vance", "Hi!"}, new String[]{"8", "Omar", "Hale", ""}));
		server.answer("execute", "code", "getSuggestions", SUGGESTIONS);
		// `friends.add` answers 2 and `friends.delete` answers 1; the tests go on to check the
		// requests sent and the counters, not these values.
		server.answer("friends.add", "2").answer("friends.delete", "1");
		MainActivity main = openFriends();
		TextView badge = (TextView) main.findViewById(R.id.badge);
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		ViewPager pager = field(f, "pager");
		ListView list = requestsPage(main);

		View nora = requestRow(list, "Nora Vance");
		assertEquals("Hi!", ((TextView) nora.findViewById(R.id.friend_req_message)).getText().toString());
		// The first page of requests is asked for from offset 0.
		assertEquals("0", server.last("execute.getFullFriendRequests").params.get("offset"));
		// the requests are all loaded, so the suggestions come next
		requestRow(list, "Ivy Cole");

		// Accepting sends `friends.add` with the requester's uid and lowers the shared counter
		// from 2 to 1.
		nora.findViewById(R.id.friend_req_btn_add).performClick();
		waitFor(() -> LongPollService.numFriendRequests == 1);
		assertEquals("7", server.last("friends.add").params.get("uid"));
		assertEquals(main.getString(R.string.friend_req_accepted), ((TextView) nora.findViewById(R.id.friend_req_result_text)).getText().toString());
		waitFor(() -> "1".equals(((PagerSlidingTabStrip.BadgeTabProvider) pager.getAdapter()).getPageBadgeValue(2)));
		waitFor(() -> "2".equals(badge.getText().toString()));
		// the new friend is in the store and on the first tab
		waitFor(() -> "6 friends".equals(pager.getAdapter().getPageTitle(0).toString()));
		// The accepted user is appended after the five loaded friends, at index 5.
		assertEquals(7, store().get(5).uid);

		// Declining sends `friends.delete` for uid 8 and brings the counter to 0.
		requestRow(list, "Omar Hale").findViewById(R.id.friend_req_btn_decline).performClick();
		waitFor(() -> LongPollService.numFriendRequests == 0);
		assertEquals("8", server.last("friends.delete").params.get("uid"));
		waitFor(() -> "1".equals(badge.getText().toString()));
		// With no requests left, the third tab turns back into suggestions and drops its badge.
		waitFor(() -> main.getString(R.string.recommendations).equals(pager.getAdapter().getPageTitle(2).toString()));
		assertNull(((PagerSlidingTabStrip.BadgeTabProvider) pager.getAdapter()).getPageBadgeValue(2));

		// a suggestion's add sends a request; it makes no friend and leaves the counter
		requestRow(list, "Ivy Cole").findViewById(R.id.friend_req_btn_add).performClick();
		waitFor(() -> "9".equals(server.last("friends.add").params.get("uid")));
		assertEquals(main.getString(R.string.friend_req_sent), ((TextView) requestRow(list, "Ivy Cole").findViewById(R.id.friend_req_result_text)).getText().toString());
		assertEquals(0, LongPollService.numFriendRequests);
		assertEquals(6, store().size());
	}

	@Test
	public void aFailedAcceptIsQueuedAndSentAgainLater() throws Exception {
		// A 200 ms retry delay lets the queued request be retried within the test's wait.
		Cache.retryDelay = 200;
		LongPollService.numFriendRequests = 1;
		server.answer("execute.getFullFriendRequests", requests(new String[]{"7", "Nora", "Vance", ""}));
		server.answer("execute", "code", "getSuggestions", "{\"f\":[],\"ct\":[],\"cn\":[],\"mc\":0}");
		server.error("friends.add", 10, "Internal server error");
		MainActivity main = openFriends();
		ListView list = requestsPage(main);
		requestRow(list, "Nora Vance").findViewById(R.id.friend_req_btn_add).performClick();
		waitFor(() -> Cache.getPendingApiRequests().size() == 1);
		// A queued request is listed as the method name followed by its parameters.
		assertEquals("friends.add {uid=7}", Cache.getPendingApiRequests().get(0));
		// still failing: it stays queued and is tried again
		waitFor(() -> server.count("friends.add") >= 2);
		assertEquals(1, Cache.getPendingApiRequests().size());
		// the server takes it: it leaves the queue
		server.answer("friends.add", "2");
		waitFor(() -> Cache.getPendingApiRequests().isEmpty());
		assertEquals("7", server.last("friends.add").params.get("uid"));
		// the queue is kept where a new process finds it
		assertEquals("[]", VKApplication.context.getSharedPreferences("api_queue", 0).getString("queue", null));
	}

	@Test
	public void markAllViewedDeclinesThePendingRequestsAndClearsTheCounter() throws Exception {
		// Eleven requests with uids 20 to 30, each named "User N" plus its index.
		String[][] reqs = new String[11][];
		for (int i = 0; i < 11; i++) {
			reqs[i] = new String[]{Integer.toString(20 + i), "User", "N" + i, ""};
		}
		LongPollService.numFriendRequests = 11;
		server.answer("execute.getFullFriendRequests", requests(reqs));
		server.answer("execute", "code", "getSuggestions", "{\"f\":[],\"ct\":[],\"cn\":[],\"mc\":0}");
		server.answer("friends.deleteAllRequests", "1");
		MainActivity main = openFriends();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		ViewPager pager = field(f, "pager");
		FriendRequestsView rv = field(f, "requestsView");
		requestsPage(main);
		// The button is only checked once it has become visible after the requests load.
		View button = field(rv, "markAllViewedBtn");
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		// A single `friends.deleteAllRequests` call covers all eleven requests.
		waitFor(() -> server.count("friends.deleteAllRequests") == 1);
		waitFor(() -> LongPollService.numFriendRequests == 0);
		waitFor(() -> main.getString(R.string.recommendations).equals(pager.getAdapter().getPageTitle(2).toString()));
		ArrayList<com.syvitix.androidnmw5.api.FriendRequest> list = field(rv, "reqs");
		// Every loaded request is left in state 3.
		for (com.syvitix.androidnmw5.api.FriendRequest r : list) {
			assertEquals(3, r.state);
		}
	}

	@Test
	public void noRequestsAndNoSuggestionsSaySo() throws Exception {
		server.answer("execute", "code", "getSuggestions", "{\"f\":[],\"ct\":[],\"cn\":[],\"mc\":0}");
		MainActivity main = openFriends();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		FriendRequestsView rv = field(f, "requestsView");
		requestsPage(main);
		View none = field(rv, "noReqsView");
		waitFor(() -> none.getVisibility() == View.VISIBLE);
		// With the counter at zero no request page is fetched; the only call is the one `execute`
		// for suggestions, after which `noReqsView` is shown.
		assertEquals(0, server.count("execute.getFullFriendRequests"));
		assertEquals(1, server.count("execute"));
	}

	@Test
	public void searchFindsAFriendAndThenPeopleFromTheServer() throws Exception {
		// The reply starts with the total, 1, and then lists the one user.
		server.answer("users.search", "[1," + user("10", "Sam", "Carter", "0") + "]");
		MainActivity main = openFriends();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		FriendsView all = field(f, "friendsView");
		SearchView search = field(f, "searchView");
		search.setQuery("sam", false);
		// The local match Sam Reed and the server's Sam Carter each come under their own title.
		waitFor(() -> rows(listOf(all)).size() == 4);
		assertEquals(List.of("[Search results]", "Sam Reed", "[Global search]", "Sam Carter"), rows(listOf(all)));
		assertEquals("sam", server.last("users.search").params.get("q"));
		assertEquals("0", server.last("users.search").params.get("offset"));
		assertEquals("100", server.last("users.search").params.get("count"));
		// the total is reached: no second page
		assertEquals(1, server.count("users.search"));
		// a person found on the server opens like a friend
		tap(listOf(all), "Sam Carter");
		assertEquals(10, shadowOf(main).getNextStartedActivity().getBundleExtra("args").getInt("id"));
		// an empty query brings the sections back
		search.setQuery("", false);
		// 16 rows again, the same sections as before the search.
		waitFor(() -> rows(listOf(all)).size() == 16);
	}

	@Test
	public void aRefreshDuringASearchKeepsItsResults() throws Exception {
		server.answer("users.search", "[1," + user("10", "Sam", "Carter", "0") + "]");
		MainActivity main = openFriends();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		FriendsView all = field(f, "friendsView");
		ViewPager pager = field(f, "pager");
		((SearchView) field(f, "searchView")).setQuery("sam", false);
		waitFor(() -> rows(listOf(all)).contains("Sam Carter"));
		// The refreshed store loses three friends, but Sam Reed is still among the two that
		// remain, so the shown search results are unchanged.
		server.answer("execute.getMyFriends", myFriends(new String[][]{FIVE[0], FIVE[1]}));
		all.onRefresh();
		waitFor(() -> "2 friends".equals(pager.getAdapter().getPageTitle(0).toString()));
		assertEquals(List.of("[Search results]", "Sam Reed", "[Global search]", "Sam Carter"), rows(listOf(all)));
	}

	@Test
	public void onlineOnlyOutlastsASearchAndTurningItOffShowsEveryone() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().visible().get();
		// A bare `FriendsView` in a plain activity, so no fragment or server load is involved.
		FriendsView v = new FriendsView(a);
		a.setContentView(v);
		// Online-only is turned on before the data arrives; the search and the empty query must
		// not undo it.
		v.setShowOnline(true);
		v.setData(store(), false);
		v.updateFilter("sa");
		v.updateFilter("");
		// The online flags come from the store, so only Sam and Dana are left.
		assertEquals(List.of("Sam Reed", "Dana Fox"), rows(listOf(v)));
		// The list needs the looper to run before its own count reflects the adapter's change.
		shadowOf(Looper.getMainLooper()).idle();
		v.setShowOnline(false);
		shadowOf(Looper.getMainLooper()).idle();
		// `ListView.getCount` catching up with the adapter shows the list was told that the data
		// set grew back.
		assertEquals(listOf(v).getAdapter().getCount(), listOf(v).getCount());
	}

	@Test
	public void inSelectModeATapReturnsTheUser() throws Exception {
		Bundle args = new Bundle();
		args.putBoolean("select", true);
		Activity a = open("FriendsFragment", args);
		ListView list = listOf(a.findViewById(R.id.fragment_wrapper));
		// In select mode the list still loads from the store.
		waitFor(() -> rows(list).contains("Lee Park"));
		tap(list, "Lee Park");
		// A tap in select mode returns the user as the "user" extra and finishes instead of
		// opening a profile.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		UserProfile u = shadowOf(a).getResultIntent().getParcelableExtra("user");
		assertEquals(5, u.uid);
		assertTrue(a.isFinishing());
	}

	@Test
	public void anotherUsersFriendsHaveAMutualTabAndCanBePickedFrom() throws Exception {
		// Kim (3) and Lee (5) are also among the signed-in user's friends; Zoe (40) is not.
		server.answer("friends.get", "[" + user("3", "Kim", "Lane", "0") + "," + user("40", "Zoe", "Marsh", "1") + "," + user("5", "Lee", "Park", "0") + "]");
		Bundle args = new Bundle();
		args.putInt("uid", 42);
		Activity a = open("FriendsFragment", args);
		Fragment f = ((FragmentWrapperActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
		ViewPager pager = field(f, "pager");
		waitFor(() -> pager.getAdapter().getCount() == 3);
		assertEquals("42", server.last("friends.get").params.get("uid"));
		assertEquals("3 friends", pager.getAdapter().getPageTitle(0).toString());
		// The mutual count is the size of the intersection with the store: Kim and Lee, so 2.
		assertEquals("2 mutual", pager.getAdapter().getPageTitle(2).toString());
		FriendsView mutual = field(f, "mutualView");
		assertEquals(List.of("Kim Lane", "Lee Park"), rows(listOf(mutual)));

		// select mode on another user's list has no mutual page, and still loads and picks
		args.putBoolean("select", true);
		Activity b = open("FriendsFragment", args);
		Fragment g = ((FragmentWrapperActivity) b).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
		FriendsView all = field(g, "friendsView");
		waitFor(() -> rows(listOf(all)).contains("Zoe Marsh"));
		// In select mode there is no mutual page, only two pages.
		assertEquals(2, ((ViewPager) field(g, "pager")).getAdapter().getCount());
		tap(listOf(all), "Zoe Marsh");
		assertEquals(40, ((UserProfile) shadowOf(b).getResultIntent().getParcelableExtra("user")).uid);
	}

	@Test
	public void sectionsFollowTheOrderSettingAndSearchUsesTheIndex() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<UserProfile> users = new ArrayList<UserProfile>();
		for (String[] u : FIVE) {
			UserProfile p = new UserProfile();
			p.uid = Integer.parseInt(u[0]);
			p.firstName = u[1];
			p.lastName = u[2];
			p.fullName = u[1] + " " + u[2];
			users.add(p);
		}
		// "lastname" groups by the first letter of the last name, so Fox comes under F and Stone
		// under S.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("friendsOrderNew", "lastname").commit();
		FriendsView v = new FriendsView(a);
		v.setData(users, false);
		assertEquals(List.of("[F]", "Dana Fox", "[L]", "Kim Lane", "[P]", "Lee Park", "[R]", "Sam Reed", "[S]", "Maya Stone"), rows(listOf(v)));

		// "hints": the server's order, in one untitled section
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("friendsOrderNew", "hints").commit();
		// With "hints" and the second argument true, the server's order is kept in one untitled
		// section.
		v.setData(users, true);
		assertEquals(List.of("Sam Reed", "Kim Lane", "Dana Fox", "Lee Park", "Maya Stone"), rows(listOf(v)));

		SearchIndexer<UserProfile> index = new SearchIndexer<UserProfile>();
		index.bind(users);
		index.build();
		// Looking up "lan" finds Kim Lane first; "ma" finds exactly one of the five, and "zz"
		// finds none.
		assertEquals("Kim Lane", index.search("lan").get(0).fullName);
		assertEquals(1, index.search("ma").size());
		assertEquals(0, index.search("zz").size());
	}

	@Test
	public void theConversationPickerReturnsOneFriendOrSeveral() throws Exception {
		Bundle args = new Bundle();
		// Without "chat", one tap returns a single user, like select mode.
		Activity one = open("CreateChatFragment", args);
		ListView list = listOf(one.findViewById(R.id.fragment_wrapper));
		waitFor(() -> rows(list).contains("Maya Stone"));
		assertEquals(one.getString(R.string.open_chat), one.getTitle().toString());
		tap(list, "Maya Stone");
		assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
		assertEquals(6, ((UserProfile) shadowOf(one).getResultIntent().getParcelableExtra("user")).uid);

		// the header row asks for a conversation of several
		Activity hdr = open("CreateChatFragment", new Bundle());
		ListView hl = listOf(hdr.findViewById(R.id.fragment_wrapper));
		// Waits until both header views exist and the list has laid out more than one child.
		waitFor(() -> hl.getHeaderViewsCount() == 2 && hl.getChildCount() > 1);
		View header = null;
		for (int i = 0; i < hl.getChildCount(); i++) {
			if (hl.getChildAt(i) instanceof TextView && one.getString(R.string.create_conversation).equals(((TextView) hl.getChildAt(i)).getText().toString())) {
				header = hl.getChildAt(i);
			}
		}
		assertNotNull(header);
		header.performClick();
		// The create-conversation header returns result code 1, not `RESULT_OK`.
		assertEquals(1, shadowOf(hdr).getResultCode());

		// With "chat" set, taps add users to a multiple choice and `sendBtn` returns them.
		args.putBoolean("chat", true);
		Activity chat = open("CreateChatFragment", args);
		Fragment f = ((FragmentWrapperActivity) chat).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
		View send = field(f, "sendBtn");
		ListView cl = listOf(chat.findViewById(R.id.fragment_wrapper));
		waitFor(() -> rows(cl).contains("Sam Reed"));
		tap(cl, "Sam Reed");
		// One picked user is not enough: the send button stays disabled until a second user is
		// picked.
		assertFalse(send.isEnabled());
		tap(cl, "Lee Park");
		assertTrue(send.isEnabled());
		// The button text shows the number picked in brackets.
		assertEquals(chat.getString(R.string.welcome_next) + " (2)", ((TextView) send.findViewById(R.id.ab_done_text)).getText().toString());
		send.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
		ArrayList<UserProfile> picked = (ArrayList<UserProfile>) shadowOf(chat).getResultIntent().getSerializableExtra("users");
		assertEquals(2, picked.size());
		// The users come back in the order they were tapped: Sam (2), then Lee (5).
		assertEquals(2, picked.get(0).uid);
		assertEquals(5, picked.get(1).uid);
	}

	@Test
	public void theStoreAddsIntersectsAndAsksForMutualFriendsByScript() throws Exception {
		UserProfile nora = new UserProfile();
		nora.uid = 7;
		nora.fullName = "Nora Vance";
		Friends.add(nora);
		// Adding the same uid twice leaves one entry, so five plus Nora makes six.
		Friends.add(nora);
		assertEquals(6, store().size());
		ArrayList<UserProfile> theirs = new ArrayList<UserProfile>(), common = new ArrayList<UserProfile>();
		UserProfile stranger = new UserProfile();
		stranger.uid = 99;
		theirs.add(stranger);
		theirs.add(nora);
		// Only users already in the store are kept: the stranger with uid 99 is dropped and Nora
		// stays.
		Friends.intersect(theirs, common);
		assertEquals(1, common.size());
		assertEquals(7, common.get(0).uid);

		server.answer("execute", "[" + user("3", "Kim", "Lane", "0") + "]");
		ArrayList<UserProfile>[] got = new ArrayList[1];
		new FriendsGet(42, true).setCallback(new FriendsGet.Callback() {
			public void success(ArrayList<UserProfile> profiles) {
				got[0] = profiles;
			}

			public void fail(int ecode, String emsg) {
			}
		}).exec();
		waitFor(() -> got[0] != null);
		// With true, `FriendsGet` asks for the mutual friends of 42 through an `execute` script
		// rather than `friends.get`.
		assertTrue(server.last("execute").params.get("code").contains("getMutual({target_uid:42})"));
		assertEquals(3, got[0].get(0).uid);
	}
}
