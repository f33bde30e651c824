/*
 * Tests the list screen that UserListFragment shows inside FragmentWrapperActivity for three list
 * kinds: chat members, saved links and followers. open builds the wrapper the way the app does,
 * with the fragment's name in "class" and its settings in the "args" bundle. After scripting the
 * server's reply, each test waits until the expected number of rows is shown. It then checks the
 * request parameters and the intent that a tap starts. Row reading and tapping reuse the static
 * helpers in FriendsTest.
 */
package com.syvitix.androidnmw5;

import static com.syvitix.androidnmw5.FriendsTest.rows;
import static com.syvitix.androidnmw5.FriendsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * UserListFragment with UserListView: the kinds of lists it loads, paging, and the link rows.
 */
public class UserListTest extends ServerTest {

	/**
	 * The wrapper takes the fragment's name under "class" and its arguments under "args", the same
	 * shape the profile intent below is checked for. visible() lays out the list so its rows can
	 * be read and tapped.
	 */
	private static Activity open(Bundle args) {
		Intent intent = new Intent(VKApplication.context, FragmentWrapperActivity.class).putExtra("class", "UserListFragment").putExtra("args", args);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().visible().get();
	}

	@Test
	public void chatMembersLoadWithTheChatsRequestAndOpenTheirProfiles() throws Exception {
		// The reply lists two members, and the rows follow the order of its users array.
		server.answer("messages.getChat", "{\"chat_id\":5,\"title\":\"Trip\",\"admin_id\":2,\"users\":[" + user("2", "Sam", "Reed", "1") + "," + user("3", "Kim", "Lane", "0") + "]}");
		Bundle args = new Bundle();
		args.putInt("type", UserListView.TYPE_CHAT_MEMBERS);
		args.putInt("chat_id", 5);
		args.putCharSequence("title", "Members");
		Activity a = open(args);
		// The "title" argument becomes the activity title.
		assertEquals("Members", a.getTitle().toString());
		ListView list = FriendsTest.listOf(a.findViewById(R.id.fragment_wrapper));
		waitFor(() -> rows(list).size() == 2);
		assertEquals(List.of("Sam Reed", "Kim Lane"), rows(list));
		assertEquals("5", server.last("messages.getChat").params.get("chat_id"));
		FriendsTest.tap(list, "Kim Lane");
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals("ProfileFragment", profile.getStringExtra("class"));
		// Tapping the second member opens that member's profile, and the user id arrives as an int
		// under "id".
		assertEquals(3, profile.getBundleExtra("args").getInt("id"));
	}

	@Test
	public void aLinkRowOpensTheLinkThroughLinkRedirActivity() throws Exception {
		// The reply is a leading count followed by link objects, here a single link with empty
		// photo fields.
		server.answer("fave.getLinks", "[1,{\"id\":\"l1\",\"url\":\"http://example.org/trail\",\"title\":\"Trail map\",\"description\":\"Maps\",\"photo_50\":\"\",\"photo_100\":\"\"}]");
		Bundle args = new Bundle();
		args.putInt("type", UserListView.TYPE_FAVE_LINKS);
		Activity a = open(args);
		ListView list = FriendsTest.listOf(a.findViewById(R.id.fragment_wrapper));
		waitFor(() -> rows(list).size() == 1);
		FriendsTest.tap(list, rows(list).get(0));
		Intent redir = shadowOf(a).getNextStartedActivity();
		assertEquals(LinkRedirActivity.class.getName(), redir.getComponent().getClassName());
		// The link row does not open the address itself; it starts LinkRedirActivity with the
		// address as the intent data.
		assertEquals("http://example.org/trail", redir.getDataString());

		Activity r = Robolectric.buildActivity(LinkRedirActivity.class, redir).setup().get();
		Intent view = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.org/trail"), view.getData());
		// LinkRedirActivity turns its data into an ACTION_VIEW intent and then finishes.
		assertTrue(r.isFinishing());
	}

	@Test
	public void followersPageWithTheFooterAndOneRequestAtATime() throws Exception {
		StringBuilder page = new StringBuilder();
		// This builds 60 followers with ids 100 to 159, while the reply claims a total of 70.
		for (int i = 0; i < 60; i++) {
			page.append(",").append(user(Integer.toString(100 + i), "F", "N" + i, "0"));
		}
		server.answer("subscriptions.getFollowers", "{\"count\":70,\"users\":[" + page.substring(1) + "]}");
		Bundle args = new Bundle();
		args.putInt("type", UserListView.TYPE_FOLLOWERS);
		args.putInt("uid", 2);
		Activity a = open(args);
		UserListView v = FriendsTest.find(a.findViewById(R.id.fragment_wrapper), UserListView.class);
		// Only 50 of the 60 rows received are shown at first; the other 10 are held back.
		waitFor(() -> rows(v.list).size() == 50);
		// The footer row stays while fewer than the total are shown: 50 shown is less than 70.
		assertEquals(1, v.list.getFooterViewsCount());
		assertEquals("2", server.last("subscriptions.getFollowers").params.get("uid"));
		assertEquals("0", server.last("subscriptions.getFollowers").params.get("offset"));
		int n = server.count("subscriptions.getFollowers");
		// reaching the end shows the held rows at once and preloads the next page; a second
		// call while that one runs sends nothing
		v.onScrolledToLastItem();
		v.loadData();
		// 60 = the 50 shown plus the 10 that were held.
		assertEquals(60, rows(v.list).size());
		waitFor(() -> server.count("subscriptions.getFollowers") == n + 1);
		// The next offset is the number of followers received, 60, not the number first shown.
		assertEquals("60", server.last("subscriptions.getFollowers").params.get("offset"));
	}
}
