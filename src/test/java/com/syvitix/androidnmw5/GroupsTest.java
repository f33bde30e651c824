/*
 * Robolectric tests of the groups screen opened from the side menu, the `Groups` store and the
 * list, search and event sorting of `GroupsView`. Before each test, `load` answers `groups.get`
 * with two groups and one event and polls until the store has reloaded. The screen tests open
 * `MainActivity`, read the fragment's private views by reflection and reuse the row helpers of
 * `FriendsTest`. The final test feeds `GroupsView` directly with many equal start times to check
 * that the sort holds.
 */
package com.syvitix.androidnmw5;

import static com.syvitix.androidnmw5.FriendsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidnmw5.api.Group;
import com.syvitix.androidnmw5.data.Groups;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The groups screen of the side menu, its store (data.Groups) and GroupsView's search and events.
 */
public class GroupsTest extends ServerTest {
	/**
	 * `FUTURE` is later than `PAST`; the tests expect events at `FUTURE` to be listed as upcoming
	 * and events at `PAST` as past.
	 */
	static final int FUTURE = 1893456000, PAST = 1600000000;

	static String group(int gid, String name, String type, int closed, int admin, int start) {
		// The type is a string such as "group", "page" or "event"; `closed` and `admin` are
		// numeric flags.
		return "{\"gid\":" + gid + ",\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"is_closed\":" + closed + ",\"is_admin\":" + admin
				+ ",\"start_date\":" + start + ",\"photo\":\"\",\"photo_medium\":\"\"}";
	}

	/**
	 * The reply leads with the total, 3; the third item is a closed event at `FUTURE`.
	 */
	static final String THREE = "[3," + group(1, "Hiking Club", "group", 0, 1, 0) + "," + group(2, "Chess Lovers", "page", 0, 0, 0) + ","
			+ group(3, "Lake Swim Day", "event", 1, 0, FUTURE) + "]";

	@Before
	public void load() throws Exception {
		server.answer("groups.get", THREE);
		final int before = server.count("groups.get");
		waitFor(() -> {
			// `getGroups` returns only the two non-event groups, so a size of 2 together with a
			// new `groups.get` call means this reply was loaded.
			if (server.count("groups.get") > before && Groups.isLoaded()) {
				ArrayList<Group> g = new ArrayList<Group>();
				Groups.getGroups(g);
				if (g.size() == 2) {
					return true;
				}
			}
			Groups.reload(true);
			return false;
		});
	}

	private static <T> T field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** The rows with their second lines: "name / subtitle". */
	static List<String> rowsWithSubtitles(ListView list) {
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.flist_item_text);
			if (name != null) {
				// Every row with a name is assumed to also have a `flist_item_subtext` view.
				r.add(name.getText() + " / " + ((TextView) v.findViewById(R.id.flist_item_subtext)).getText());
			}
		}
		return r;
	}

	@Test
	public void theMenuListsTheGroupsAndTheEventsAndATapOpensOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "GroupsFragment");
		assertEquals(main.getString(R.string.menu_groups), main.getTitle().toString());
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		GroupsView groups = field(f, "groupsView"), events = field(f, "eventsView");
		ListView list = FriendsTest.listOf(groups);
		waitFor(() -> rows(list).size() == 2);
		// The subtitle follows the type: an open "group" shows `open_group` and a "page" shows
		// `public_page`.
		assertEquals(List.of("Hiking Club / " + main.getString(R.string.open_group), "Chess Lovers / " + main.getString(R.string.public_page)), rowsWithSubtitles(list));
		assertEquals(List.of("[" + main.getString(R.string.groups_upcoming_events) + "]", "Lake Swim Day"), rows(FriendsTest.listOf(events)));
		ViewPager pager = field(f, "pager");
		assertEquals(main.getString(R.string.groups_tab_events), pager.getAdapter().getPageTitle(1).toString());
		// The progress view is hidden once the data is in.
		assertEquals(View.GONE, ((View) field(f, "progress")).getVisibility());

		FriendsTest.tap(list, "Chess Lovers");
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals("ProfileFragment", page.getStringExtra("class"));
		// A group opens as a `ProfileFragment` with its gid negated: gid 2 becomes -2.
		assertEquals(-2, page.getBundleExtra("args").getInt("id"));

		// pulling the list down loads it again
		int n = server.count("groups.get");
		server.answer("groups.get", "[1," + group(1, "Hiking Club", "group", 0, 1, 0) + "]");
		groups.onRefresh();
		waitFor(() -> rows(list).size() == 1);
		assertEquals(n + 1, server.count("groups.get"));
		// The reload asks for the signed-in user's groups by that user's uid.
		assertEquals(Integer.toString(Global.uid), server.last("groups.get").params.get("uid"));
	}

	@Test
	public void searchFiltersTheGroupsAndThenAsksTheServer() throws Exception {
		server.answer("groups.search", "[1," + group(5, "Hiking Gear Exchange", "group", 2, 0, 0) + "]");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "GroupsFragment");
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		GroupsView groups = field(f, "groupsView");
		ListView list = FriendsTest.listOf(groups);
		waitFor(() -> rows(list).size() == 2);
		SearchView search = field(f, "searchView");
		search.setQuery("hik", false);
		waitFor(() -> rows(list).size() == 4);
		assertEquals(List.of("[" + main.getString(R.string.search_results) + "]", "Hiking Club", "[" + main.getString(R.string.search_global) + "]", "Hiking Gear Exchange"), rows(list));
		assertEquals("hik", server.last("groups.search").params.get("q"));
		assertEquals("100", server.last("groups.search").params.get("count"));
		// The tab bar is hidden while search results are shown.
		assertEquals(View.GONE, ((View) field(f, "tabbar")).getVisibility());
		FriendsTest.tap(list, "Hiking Gear Exchange");
		assertEquals(-5, shadowOf(main).getNextStartedActivity().getBundleExtra("args").getInt("id"));
		// a reload while the search is shown keeps its results
		server.answer("groups.get", "[1," + group(1, "Hiking Club", "group", 0, 1, 0) + "]");
		groups.onRefresh();
		// Waits on the view's `groups` field, because the rows keep showing the search results.
		waitFor(() -> ((ArrayList<Group>) field(groups, "groups")).size() == 1);
		assertEquals(List.of("[" + main.getString(R.string.search_results) + "]", "Hiking Club", "[" + main.getString(R.string.search_global) + "]", "Hiking Gear Exchange"), rows(list));
		search.setQuery("", false);
		// Clearing the query shows the reloaded list, which has one group.
		waitFor(() -> rows(list).size() == 1);
	}

	@Test
	public void theStoreKnowsWhichGroupsTheUserRuns() throws Exception {
		// Only Hiking Club was sent with `is_admin` 1.
		assertTrue(Groups.isGroupAdmin(1));
		assertFalse(Groups.isGroupAdmin(2));
		ArrayList<Group> admined = new ArrayList<Group>(), events = new ArrayList<Group>();
		Groups.getAdminedGroups(admined);
		assertEquals(1, admined.size());
		assertEquals("Hiking Club", admined.get(0).name);
		Groups.getEvents(events);
		assertEquals(1, events.size());
		// The event is kept apart from the groups, with its start time intact.
		assertEquals(FUTURE, events.get(0).startTime);
	}

	@Test
	public void eventsSplitIntoUpcomingAndPastInTimeOrderEvenWithEqualTimes() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Group> events = new ArrayList<Group>();
		// many equal start times: a comparator that never says "equal" breaks the sort's contract
		for (int i = 0; i < 120; i++) {
			Group g = new Group();
			g.id = i + 1;
			g.type = 1;
			g.name = "E" + i;
			// i % 3 == 0 places 40 of the 120 events at `FUTURE`; adding i % 4 gives at most four
			// distinct times per half, so many start times are equal.
			g.startTime = (i % 3 == 0 ? FUTURE : PAST) + (i % 4);
			events.add(g);
		}
		GroupsView v = new GroupsView(a);
		v.setData(events, true);
		List<String> r = rows(FriendsTest.listOf(v));
		// 120 events plus the two section titles make 122 rows.
		assertEquals(122, r.size());
		assertEquals("[" + a.getString(R.string.groups_upcoming_events) + "]", r.get(0));
		// Index 41 is one title plus the 40 upcoming events.
		assertEquals("[" + a.getString(R.string.groups_past_events) + "]", r.get(41));
		ArrayList<Group> shown = ReflectionHelpers.getField(v, "groups");
		// The shown list is in ascending start time across both sections.
		for (int i = 1; i < shown.size(); i++) {
			assertTrue(shown.get(i - 1).startTime <= shown.get(i).startTime);
		}
	}
}
