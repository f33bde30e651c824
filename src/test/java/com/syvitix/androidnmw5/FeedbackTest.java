/*
 * Robolectric tests of the Feedback screen, run against the test server. Each test queues
 * notifications.get pages and opens the screen from the side menu with open(). It then inspects
 * the rows the RefreshableListView binds and the requests the server recorded. Items are built
 * from the JSON constants and builders at the top, dated backwards from NOW. NotificationsView
 * holds the shown and buffered entries in static lists and LongPollService holds a static unseen
 * counter, so tests poll those statics to know when loading ends. row() maps an entry index to its
 * on-screen child, and text() flattens a row into the texts a user sees.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidnmw5.stub.ApiServer;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen fits at least five rows at once, which open() needs because it waits for up to
 * the fifth entry to be on screen.
 */
@Config(qualifiers = "w360dp-h900dp")
public class FeedbackTest extends ServerTest {
	/**
	 * Unix seconds when the class loads; every item date is an offset back from it, so all rows
	 * look recent.
	 */
	private static final int NOW = (int) (System.currentTimeMillis() / 1000);

	/** Users 2 Sam Reed and 3 Kim Lane, with photos at the given addresses. */
	private static String profiles(String photo2, String photo3) {
		return "\"profiles\":[{\"uid\":2,\"first_name\":\"Sam\",\"last_name\":\"Reed\",\"sex\":2,\"photo\":\"" + photo2 + "\",\"photo_medium_rec\":\"" + photo2 + "\"},"
				+ "{\"uid\":3,\"first_name\":\"Kim\",\"last_name\":\"Lane\",\"sex\":1,\"photo\":\"" + photo3 + "\",\"photo_medium_rec\":\"" + photo3 + "\"}]";
	}

	/** A post of user from on the signed-in user's wall. */
	private static String post(int id, int from, String text, String more) {
		// Dated one day before NOW. The more text is inserted raw inside the object, so when it is
		// not empty it must begin with a comma.
		return "{\"id\":" + id + ",\"to_id\":1,\"from_id\":" + from + ",\"date\":" + (NOW - 86400) + ",\"text\":\"" + text + "\"" + more + "}";
	}

	/**
	 * Post 12 by the signed-in user 1; it is the parent that the comment, like and reply items all
	 * point to.
	 */
	private static final String MY_POST = post(12, 1, "Back from the lake", "");
	/**
	 * Dates fall by 100 seconds from COMMENT (600) to REPLY (1100), so a page built in this order
	 * is already newest first.
	 */
	private static final String COMMENT = "{\"type\":\"comment_post\",\"date\":" + (NOW - 600) + ",\"parent\":" + MY_POST
			+ ",\"feedback\":{\"id\":70,\"from_id\":2,\"date\":" + (NOW - 600) + ",\"text\":\"Looks great!\"}}";
	private static final String LIKE = "{\"type\":\"like_post\",\"date\":" + (NOW - 700) + ",\"parent\":" + MY_POST
			+ ",\"feedback\":[{\"owner_id\":2},{\"owner_id\":3}]}";
	private static final String FOLLOW = "{\"type\":\"follow\",\"date\":" + (NOW - 800) + ",\"feedback\":[{\"owner_id\":3}]}";
	private static final String ACCEPTED = "{\"type\":\"friend_accepted\",\"date\":" + (NOW - 900) + ",\"feedback\":[{\"owner_id\":2}]}";
	private static final String WALL = "{\"type\":\"wall\",\"date\":" + (NOW - 1000) + ",\"feedback\":" + post(90, 2, "Happy birthday!", "") + "}";
	/**
	 * The reply's parent is comment 60, which carries MY_POST, so every link from the reply leads
	 * to post 12.
	 */
	private static final String REPLY = "{\"type\":\"reply_comment\",\"date\":" + (NOW - 1100) + ",\"parent\":{\"id\":60,\"from_id\":1,\"date\":" + (NOW - 2000)
			+ ",\"text\":\"Who is coming?\",\"post\":" + MY_POST + "},\"feedback\":{\"id\":71,\"from_id\":3,\"date\":" + (NOW - 1100) + ",\"text\":\"Me!\"}}";

	/** A notifications.get page of the items, out of count, paging on with from "next". */
	private static String page(int count, int newOffset, List<String> items, String profiles) {
		// count is the total; new_offset and new_from ("next") are what the following page request
		// is expected to send as offset and from.
		return "{\"count\":" + count + ",\"items\":[" + String.join(",", items) + "]," + profiles + ",\"new_offset\":" + newOffset + ",\"new_from\":\"next\"}";
	}

	private static String page(String... items) {
		// A single complete page: count and new_offset both equal the number of items, and the
		// profiles have no photos.
		return page(items.length, items.length, List.of(items), profiles("", ""));
	}

	/** n follows of user 3, numbered from first. */
	private static List<String> follows(int first, int n) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			// Each date is one second older than the last, and first shifts the whole block, so
			// separate pages never share a date.
			items.add("{\"type\":\"follow\",\"date\":" + (NOW - first - i) + ",\"feedback\":[{\"owner_id\":3}]}");
		}
		return items;
	}

	private MainActivity main;
	private RefreshableListView list;

	@Before
	public void clearShared() {
		// Both are static state shared with the screen, so each test must start from an empty list
		// and a zero counter.
		NotificationsView.reset();
		LongPollService.numNotifications = 0;
	}

	/** Starts the program and opens Feedback from the side menu; waits for n rows. */
	private void open(int n) throws Exception {
		// as on a phone: no row is selected, so the list stays at its top
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openFromMenu(main, "FeedbackFragment");
		list = find(find(main.findViewById(R.id.main_content), NotificationsView.class), RefreshableListView.class);
		// The wait stops once the static list holds n entries and row min(n-1, 4) is shown. The
		// cap keeps a 20-entry wait from needing rows below the screen.
		waitFor(() -> NotificationsView.notifications.size() == n && row(Math.min(n - 1, 4)) != null);
	}

	/** The shown row of entry i, or null. */
	private View row(int i) {
		// Adapter position is the entry index plus the header rows, minus the first visible
		// position to get the child. For example, entry 12 with one header and first visible 7 is
		// child 6.
		int k = i + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
		return k >= 0 && k < list.getChildCount() ? list.getChildAt(k) : null;
	}

	/** The texts a user sees in v, joined by "|". */
	private static String text(View v) {
		// Hidden views contribute nothing; a TextView whose max height is 0 is also treated as
		// unseen.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Every non-empty text ends in "|", so assertions can match on whole pieces such as
			// "Sam Reed|".
			return t.length() > 0 && ((TextView) v).getMaxHeight() != 0 ? t + "|" : "";
		}
		StringBuilder sb = new StringBuilder();
		// The instanceof test sits in the loop condition, so a view that is neither text nor group
		// yields "".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private Intent opened() {
		return shadowOf(main).getNextStartedActivity();
	}

	private static NewsEntry entry(Intent i) {
		// The entry travels as a parcelable inside the args bundle of the started fragment
		// wrapper.
		return (NewsEntry) i.getBundleExtra("args").getParcelable("entry");
	}

	@Test
	public void repliesShowEveryKindOfRow() throws Exception {
		server.answer("notifications.get", page(COMMENT, LIKE, FOLLOW, ACCEPTED, WALL));
		open(5);
		// The first load asks for 40 items from offset 0.
		assertEquals("40", server.last("notifications.get").params.get("count"));
		assertEquals("0", server.last("notifications.get").params.get("offset"));

		String comment = text(row(0));
		// A comment row reads author, comment text, then the post text, and ends with a line that
		// closes with " on your post".
		assertTrue(comment, comment.startsWith("Sam Reed|Looks great!|Back from the lake|"));
		assertTrue(comment, comment.endsWith(" on your post|"));
		String like = text(row(1));
		// Two likers are shown as the first one's name followed by "+1".
		assertTrue(like, like.startsWith("Sam Reed +1|") && like.endsWith(" liked your post|Back from the lake|"));
		// One avatar is shown per liker, so users 2 and 3 give two images.
		assertEquals(2, ((ViewGroup) row(1).findViewById(R.id.nc_user_images)).getChildCount());
		String follow = text(row(2));
		assertTrue(follow, follow.startsWith("Kim Lane|") && follow.endsWith(" followed you|"));
		assertEquals(1, ((ViewGroup) row(2).findViewById(R.id.nc_user_images)).getChildCount());
		assertTrue(text(row(3)).endsWith(" accepted your friend request|"));
		// A wall item is bound to a full post view rather than to a notification row.
		NewsItemView wall = (NewsItemView) row(4);
		assertEquals("Sam Reed", ((TextView) wall.findViewById(R.id.poster_name_view)).getText().toString());
		assertEquals("Happy birthday!", ((TextView) wall.findViewById(R.id.post_view)).getText().toString());
	}

	@Test
	public void aTapOpensThePostAndAnAvatarTheProfile() throws Exception {
		server.answer("notifications.get", page(COMMENT, LIKE, REPLY));
		open(3);
		// The position passed counts the header rows, as a real tap would.
		list.performItemClick(row(0), list.getHeaderViewsCount(), 0);
		Intent i = opened();
		assertEquals("PostViewFragment", i.getStringExtra("class"));
		assertEquals(12, entry(i).postID);
		row(0).findViewById(R.id.nc_user_photo).performClick();
		i = opened();
		assertEquals("ProfileFragment", i.getStringExtra("class"));
		assertEquals(2, i.getBundleExtra("args").getInt("id"));
		((ViewGroup) row(1).findViewById(R.id.nc_user_images)).getChildAt(1).performClick();
		assertEquals(3, opened().getBundleExtra("args").getInt("id"));
		row(1).findViewById(R.id.nc_link).performClick();
		assertEquals(12, entry(opened()).postID);
		// a reply to the user's comment opens the post the comment is under
		row(2).findViewById(R.id.nc_link).performClick();
		assertEquals(12, entry(opened()).postID);
		// A tap on the reply row itself also opens post 12.
		list.performItemClick(row(2), 2 + list.getHeaderViewsCount(), 2);
		assertEquals(12, entry(opened()).postID);
	}

	@Test
	public void aPostRowLikesThePostAndShowsItLiked() throws Exception {
		server.answer("notifications.get", page(WALL));
		server.answer("likes.add", "{\"likes\":1,\"reposts\":0}");
		open(1);
		TextView likes = (TextView) row(0).findViewById(R.id.post_likes);
		likes.performClick();
		waitFor(() -> server.count("likes.add") == 1);
		assertEquals("90", server.last("likes.add").params.get("item_id"));
		assertEquals("post", server.last("likes.add").params.get("type"));
		// After likes.add succeeds, the like counter switches to white text to show the post as
		// liked.
		assertEquals(0xffffffff, likes.getCurrentTextColor());
	}

	@Test
	public void scrollingToTheEndShowsTheBufferAndPreloadsTheNextPage() throws Exception {
		// 45 follows in all: 25 on the first page (new_offset 25), then 20 at offset 25, and an
		// empty page at offset 45.
		server.answer("notifications.get", page(45, 25, follows(0, 25), profiles("", "")));
		server.answer("notifications.get", "offset", "25", page(45, 45, follows(100, 20), profiles("", "")));
		server.answer("notifications.get", "offset", "45", page(45, 45, List.of(), profiles("", "")));
		open(20);
		// Only 20 of the first 25 are shown; the other 5 wait in the static buffer.
		assertEquals(5, NotificationsView.preloaded.size());
		// Selecting the last adapter item counts as reaching the end and triggers the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		// The 5 buffered entries join the list (25 shown) and the page at offset 25 is fetched
		// into the buffer.
		waitFor(() -> NotificationsView.notifications.size() == 25 && NotificationsView.preloaded.size() == 20);
		// The preload asks for 20 items, passing the previous page's new_from.
		assertEquals("20", server.last("notifications.get").params.get("count"));
		assertEquals("next", server.last("notifications.get").params.get("from"));
		list.setSelection(list.getAdapter().getCount() - 1);
		// all 45 shown, the next preload comes back empty: paging stops
		waitFor(() -> NotificationsView.notifications.size() == 45 && server.count("notifications.get") == 3);
		assertEquals("45", server.last("notifications.get").params.get("offset"));
		// After the empty page, jumping away and back to the end must not make a fourth request.
		// Idling the looper and sleeping give any background request time to reach the server.
		list.setSelection(0);
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		assertEquals(3, server.count("notifications.get"));
	}

	/** Opens 25 of 65 follows, 20 shown and 5 buffered; the next pages come at offsets 25 and 45. */
	private NotificationsView paged() throws Exception {
		// 65 follows served as 25, then 20 at offset 25, then 20 at offset 45, with new_offset
		// advancing 25, 45, 65.
		server.answer("notifications.get", page(65, 25, follows(0, 25), profiles("", "")));
		server.answer("notifications.get", "offset", "25", page(65, 45, follows(100, 20), profiles("", "")));
		server.answer("notifications.get", "offset", "45", page(65, 65, follows(200, 20), profiles("", "")));
		open(20);
		return find(main.findViewById(R.id.main_content), NotificationsView.class);
	}

	@Test
	public void reachingTheEndAgainWhileThePreloadRunsFetchesThePageAfterIt() throws Exception {
		NotificationsView v = paged();
		// The second call comes while the offset-25 preload still runs; it must queue the page
		// after it rather than request offset 25 twice.
		v.onScrolledToLastItem();
		v.onScrolledToLastItem();
		// Both ends reached: 45 entries shown, and the offset-45 page of 20 buffered.
		waitFor(() -> NotificationsView.notifications.size() == 45 && NotificationsView.preloaded.size() == 20);
		assertEquals("45", server.last("notifications.get").params.get("offset"));
	}

	@Test
	public void aPullWhileThePreloadRunsEndsItsIndicator() throws Exception {
		paged().onScrolledToLastItem();
		// A pull during a running preload ends its indicator at once, and the preload still
		// completes afterwards.
		list.refresh();
		assertFalse(list.isRefreshing());
		waitFor(() -> NotificationsView.preloaded.size() == 20);
	}

	@Test
	public void pullToRefreshReplacesTheListAndKeepsItWhenItFails() throws Exception {
		server.answer("notifications.get", page(COMMENT, LIKE));
		open(2);
		// The refresh answer replaces the list instead of adding to it.
		server.answer("notifications.get", page(FOLLOW));
		list.refresh();
		waitFor(() -> NotificationsView.notifications.size() == 1 && !list.isRefreshing());
		// A refresh starts over from "0".
		assertEquals("0", server.last("notifications.get").params.get("from"));
		// A successful refresh stores its time in seconds under notifications_updated in the
		// default preferences.
		assertTrue(main.getSharedPreferences((String) null, 0).getInt("notifications_updated", 0) >= NOW);

		// The failed refresh keeps the single entry already shown and reports err_text in a toast.
		server.error("notifications.get", 10, "Internal error");
		list.refresh();
		waitFor(() -> !list.isRefreshing());
		assertEquals(1, NotificationsView.notifications.size());
		assertEquals(main.getString(R.string.err_text), ShadowToast.getTextOfLatestToast());
	}

	/** The menu's counter on the Feedback entry, or "" when hidden. */
	private String menuCounter() {
		// Scans the menu's bound children for the Feedback title and reads the counter next to it.
		ListView menu = find(main.findViewById(android.R.id.content), MenuListView.class).list;
		for (int i = 0; i < menu.getChildCount(); i++) {
			View c = menu.getChildAt(i);
			TextView title = (TextView) c.findViewById(R.id.menu_item_title);
			if (title != null && title.getText().toString().equals(main.getString(R.string.feedback))) {
				TextView counter = (TextView) c.findViewById(R.id.menu_item_counter);
				return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
			}
		}
		// Reached only when the Feedback entry is not among the bound menu rows.
		throw new AssertionError("no Feedback entry");
	}

	@Test
	public void openingMarksTheFeedbackViewedAndZeroesTheCounter() throws Exception {
		server.answer("notifications.get", page(COMMENT));
		server.answer("notifications.markAsViewed", "1");
		final List<Intent> sent = new ArrayList<Intent>();
		// Collects every COUNTERS_UPDATED broadcast so the test can require exactly one.
		VKApplication.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter("com.syvitix.androidnmw5.COUNTERS_UPDATED"));
		// Two unseen items before opening make the screen send markAsViewed.
		LongPollService.numNotifications = 2;
		open(1);
		// Success zeroes the static counter, sends one broadcast, and the menu counter is then
		// hidden.
		waitFor(() -> LongPollService.numNotifications == 0 && sent.size() == 1);
		assertEquals(1, server.count("notifications.markAsViewed"));
		waitFor(() -> menuCounter().isEmpty());
	}

	@Test
	public void markingViewedIsSentOnlyForUnseenFeedbackAndAFailureKeepsTheCounter() throws Exception {
		server.answer("notifications.get", page(COMMENT));
		open(1);
		// With the counter at 0, opening sends no markAsViewed.
		assertEquals(0, server.count("notifications.markAsViewed"));

		server.error("notifications.markAsViewed", 10, "Internal error");
		// new feedback, as LongPollService tells it
		LongPollService.numNotifications = 2;
		// The broadcast carries the permission the app's receivers expect; idling lets the menu
		// redraw its counter.
		main.sendBroadcast(new Intent("com.syvitix.androidnmw5.COUNTERS_UPDATED"), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", menuCounter());
		// Reopening with unseen feedback sends markAsViewed, and its failure leaves both the
		// counter and the menu at 2.
		openFromMenu(main, "FeedbackFragment");
		waitFor(() -> server.count("notifications.markAsViewed") == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, LongPollService.numNotifications);
		assertEquals("2", menuCounter());
	}

	@Test
	public void theCommentsTabShowsThePostsWithTheirLastCommentOnce() throws Exception {
		server.answer("notifications.get", page(COMMENT));
		// The first comments page hands out cursor c1, and the page at c1 is empty with new_from
		// "0".
		server.answer("newsfeed.getComments", "{\"items\":[{\"type\":\"post\",\"source_id\":2,\"post_id\":5,\"date\":" + (NOW - 3600)
				+ ",\"text\":\"Chess tonight?\",\"comments\":{\"count\":2,\"list\":[{\"from_id\":3,\"date\":" + (NOW - 60) + ",\"text\":\"Count me in\"}]}}],"
				+ profiles("", "") + ",\"new_from\":\"c1\"}");
		server.answer("newsfeed.getComments", "from", "c1", "{\"items\":[]," + profiles("", "") + ",\"new_from\":\"0\"}");
		open(1);
		// The comments tab loads lazily, only when it is first selected.
		assertEquals(0, server.count("newsfeed.getComments"));
		ViewGroup tabs = (ViewGroup) find(main.findViewById(R.id.main_content), com.astuetz.viewpager.extensions.PagerSlidingTabStrip.class).getChildAt(0);
		assertEquals(main.getString(R.string.comments), ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		final NewsView comments = find(main.findViewById(R.id.main_content), NewsView.class);
		waitFor(() -> comments.getCount() == 1 && find(comments, NewsItemView.class) != null);
		NewsItemView row = find(comments, NewsItemView.class);
		assertEquals("Chess tonight?", ((TextView) row.findViewById(R.id.post_view)).getText().toString());
		assertEquals("Count me in", ((TextView) row.findViewById(R.id.ncomm_comment)).getText().toString());
		assertEquals("Kim Lane", ((TextView) row.findViewById(R.id.ncomm_user)).getText().toString());
		// Leaving and returning to the tab must not reload it: exactly one first-page request,
		// with from "0", is counted.
		tabs.getChildAt(0).performClick();
		tabs.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int firstPages = 0;
		for (ApiServer.Request r : server.requests()) {
			firstPages += r.method.equals("newsfeed.getComments") && "0".equals(r.params.get("from")) ? 1 : 0;
		}
		assertEquals(1, firstPages);
	}

	private void updatedAt(int time) {
		// commit() writes synchronously, so the stored time is in place before the screen is
		// reopened.
		main.getSharedPreferences((String) null, 0).edit().putInt("notifications_updated", time).commit();
	}

	/** Opens News, then Feedback again, and gives it time to ask. */
	private void reopen() throws Exception {
		openFromMenu(main, "NewsFragment");
		openFromMenu(main, "FeedbackFragment");
		// Idling the looper and sleeping give any refresh that reopening starts time to reach the
		// server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
	}

	@Test
	public void reopeningRefreshesWhenFeedbackIsUnseenOrTheListIsTwoHoursOld() throws Exception {
		server.answer("notifications.get", page(COMMENT));
		server.answer("notifications.markAsViewed", "1");
		open(1);
		// One hour old and nothing unseen, so reopening makes no request.
		updatedAt(NOW - 3600);
		reopen();
		assertEquals(1, server.count("notifications.get"));

		// 7300 seconds is past two hours (7200), so reopening refreshes from "0" and stores a new
		// time.
		updatedAt(NOW - 7300);
		reopen();
		waitFor(() -> server.count("notifications.get") == 2);
		assertEquals("0", server.last("notifications.get").params.get("from"));
		waitFor(() -> main.getSharedPreferences((String) null, 0).getInt("notifications_updated", 0) >= NOW);

		// The list was just refreshed, yet one unseen item alone forces another refresh.
		LongPollService.numNotifications = 1;
		reopen();
		waitFor(() -> server.count("notifications.get") == 3);
	}

	private static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The colour an image view shows, or 0 while it shows no loaded image. */
	private static int color(View v) {
		// Each test image is a single colour, so pixel (1,1) tells which served file a view shows.
		return v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(1, 1) : 0;
	}

	private static View avatar(View row, int i) {
		return ((ViewGroup) row.findViewById(R.id.nc_user_images)).getChildAt(i);
	}

	/**
	 * Opaque ARGB values, matching what getPixel returns for the solid test images.
	 */
	private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	@Test
	public void eachRowShowsItsOwnUsersPhotos() throws Exception {
		// Sam (user 2) is red and Kim (user 3) is green. The comment's author and the first liker
		// are red; the second liker and the follower are green.
		String sam = server.file("sam.png", png(RED)), kim = server.file("kim.png", png(GREEN));
		server.answer("notifications.get", page(3, 3, List.of(COMMENT, LIKE, FOLLOW), profiles(sam, kim)));
		open(3);
		waitFor(() -> color(row(0).findViewById(R.id.nc_user_photo)) == RED && color(avatar(row(1), 0)) == RED
				&& color(avatar(row(1), 1)) == GREEN && color(avatar(row(2), 0)) == GREEN);
	}

	@Test
	public void aPostRowLoadsItsRepostAuthorAndDocumentThumbnail() throws Exception {
		String sam = server.file("sam.png", png(RED)), kim = server.file("kim.png", png(GREEN)), thumb = server.file("doc.png", png(BLUE));
		// Post 91 by user 2 reposts post 8 of user 3 and carries a doc whose thumb is the blue
		// image. The row must load all three images.
		String repost = "{\"type\":\"wall\",\"date\":" + NOW + ",\"feedback\":" + post(91, 2, "Look", ",\"copy_owner_id\":3,\"copy_post_id\":8,\"copy_text\":\"Map\""
				+ ",\"attachments\":[{\"type\":\"doc\",\"doc\":{\"title\":\"map.png\",\"url\":\"" + thumb + "\",\"size\":10,\"thumb\":\"" + thumb + "\"}}]") + "}";
		server.answer("notifications.get", page(1, 1, List.of(repost), profiles(sam, kim)));
		open(1);
		waitFor(() -> color(row(0).findViewById(R.id.user_photo)) == RED && color(row(0).findViewById(R.id.post_retweet_photo)) == GREEN
				&& color(row(0).findViewById(R.id.att_doc_thumb)) == BLUE);
	}

	@Test
	public void rowsScrolledIntoViewShowTheirLinkAndPhotos() throws Exception {
		// 12 follows, then 12 likes of the post, each by a user of its own with a photo of its own
		List<String> items = new ArrayList<String>(), users = new ArrayList<String>();
		for (int uid = 100; uid < 124; uid++) {
			// The colour encodes the uid, e.g. uid 112 gives 0xff000070, so each avatar can be
			// matched to its user.
			String photo = server.file(uid + ".png", png(0xff000000 | uid));
			users.add("{\"uid\":" + uid + ",\"first_name\":\"U\",\"last_name\":\"" + uid + "\",\"photo\":\"" + photo + "\",\"photo_medium_rec\":\"" + photo + "\"}");
			// Uids 100 to 111 are follows and 112 to 123 are likes. Dates fall as uid rises, so
			// entry index is uid minus 100.
			items.add(uid < 112 ? "{\"type\":\"follow\",\"date\":" + (NOW - uid) + ",\"feedback\":[{\"owner_id\":" + uid + "}]}"
					: "{\"type\":\"like_post\",\"date\":" + (NOW - uid) + ",\"parent\":" + MY_POST + ",\"feedback\":[{\"owner_id\":" + uid + "}]}");
		}
		server.answer("notifications.get", page(24, 24, items, "\"profiles\":[" + String.join(",", users) + "]"));
		open(20);
		// two jumps: the rows the first one leaves are reused for the second
		for (int first : new int[]{6, 12}) {
			// Selection counts the header rows; each wait ends when the jump has landed and the
			// next row is bound.
			list.setSelection(first + list.getHeaderViewsCount());
			waitFor(() -> list.getFirstVisiblePosition() == first + list.getHeaderViewsCount() && row(first + 1) != null);
		}
		// Entry 12 is the first like, so its link must show the post text after rows were reused.
		assertTrue(text(row(12)), text(row(12)).contains("|Back from the lake|"));
		// Reused rows must show the photos of their new users (112 and 113), not those of the
		// entries they showed before.
		waitFor(() -> color(avatar(row(12), 0)) == (0xff000000 | 112) && color(avatar(row(13), 0)) == (0xff000000 | 113));
	}
}
