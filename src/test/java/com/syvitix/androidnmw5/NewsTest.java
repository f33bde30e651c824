/*
 * Tests the news feed screen, its on-disk cache and the post options against the scripted API
 * server. post, page and posts build newsfeed JSON, and feed queues a first page plus an empty
 * follow-up keyed by the new_from cursor. start launches MainActivity signed in on News and waits
 * for a post count. row, option and requests find a shown row, pick a popup entry, and filter the
 * request log by the "from" cursor. Posts.feed and Posts.preloadedFeed are static, so they are
 * cleared before each test to keep one test's posts out of the next.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syvitix.androidnmw5.cache.NewsfeedCache;
import com.syvitix.androidnmw5.data.Posts;
import com.syvitix.androidnmw5.stub.ApiServer;
import com.syvitix.androidnmw5.ui.OverlayTextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class NewsTest extends ServerTest {
	/** A day ago, less the hour that keeps its posts editable however long the class runs. */
	private static final int DAY_AGO = (int) (System.currentTimeMillis() / 1000) - 86400 + 3600;

	/** A post on the wall of owner: 1 the signed-in user, 2 Ann Lee, -3 the group Club; a later id is newer. */
	static String post(int owner, int id, String text, String more) {
		// Date is DAY_AGO + id * 60, so each higher id is one minute newer; id 2 is 60 seconds
		// after id 1. Counters are fixed at 2 comments, 5 likes and 1 repost. more is raw JSON put
		// before the closing brace, so it must start with a comma.
		return "{\"type\":\"post\",\"source_id\":" + owner + ",\"post_id\":" + id + ",\"date\":" + (DAY_AGO + id * 60) + ",\"text\":\"" + text
				+ "\",\"comments\":{\"count\":2},\"likes\":{\"count\":5},\"reposts\":{\"count\":1}" + more + "}";
	}

	static String page(String from, List<String> items) {
		// new_offset is the number of items, and new_from is the cursor the next page is requested
		// with. Every page carries profile uid 2 and group gid 3, so source_id 2 and -3 resolve to
		// names.
		return "{\"items\":[" + String.join(",", items) + "],\"new_from\":\"" + from + "\",\"new_offset\":" + items.size()
				+ ",\"profiles\":[{\"uid\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo\":\"\",\"photo_medium_rec\":\"\",\"sex\":1}]"
				+ ",\"groups\":[{\"gid\":3,\"name\":\"Club\",\"photo\":\"\",\"photo_medium\":\"\"}]}";
	}

	static String page(String from, String... items) {
		return page(from, List.of(items));
	}

	/** Answers newsfeed.get with the posts, and its next page with none. */
	private void feed(String... items) {
		// The second answer is keyed on from "n1", so the request for the next page gets an empty
		// page with cursor "n2". The unkeyed answer serves the first page.
		server.answer("newsfeed.get", page("n1", items));
		server.answer("newsfeed.get", "from", "n1", page("n2"));
	}

	/** n posts of user 2, newest first, ids from first down. */
	static List<String> posts(int first, int n) {
		// For example, posts(100, 3) gives ids 100, 99 and 98 with texts "post 100", "post 99" and
		// "post 98".
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			items.add(post(2, first - i, "post " + (first - i), ""));
		}
		return items;
	}

	/**
	 * One photo attachment with a single size of type x, 600 by 400.
	 */
	static final String PHOTO = ",\"attachments\":[{\"type\":\"photo\",\"photo\":{\"pid\":9,\"owner_id\":2,\"sizes\":[{\"type\":\"x\",\"src\":\"p.png\",\"width\":600,\"height\":400}]}}]";
	/**
	 * Repost fields: a copy of post 7 on the wall of user 2, with copy text "look", marked
	 * editable.
	 */
	static final String REPOST = ",\"copy_owner_id\":2,\"copy_post_id\":7,\"copy_text\":\"look\",\"copy_post_date\":" + DAY_AGO + ",\"can_edit\":1";

	/**
	 * Kept so tests can pause, resume, stop and destroy the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private NewsView view;

	@Before
	public void clearSavedFeed() {
		Posts.feed.clear();
		Posts.preloadedFeed.clear();
	}

	/** Starts the program, signed in, on News, and waits for n posts. */
	private void start(int n) throws Exception {
		// setup runs create through resume. NewsView is then looked up inside main_content, and
		// the wait covers the first page arriving.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		view = find(main.findViewById(R.id.main_content), NewsView.class);
		waitFor(() -> view.getCount() == n);
	}

	/** The shown row of the post at pos. */
	private NewsItemView row(int pos) throws Exception {
		// Rows are tagged with their adapter position. Polling repeats until a child with that tag
		// is attached, and the array lets the lambda hand the row out.
		NewsItemView[] found = new NewsItemView[1];
		waitFor(() -> {
			for (int i = 0; i < view.list.getChildCount(); i++) {
				View c = view.list.getChildAt(i);
				if (c instanceof NewsItemView && Integer.valueOf(pos).equals(c.getTag())) {
					found[0] = (NewsItemView) c;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the post's options and picks the one titled title. */
	private void option(NewsItemView row, int title) {
		// The options button opens a PopupMenu. The entry is matched against the resource string,
		// and its listener is invoked directly. An AssertionError names a missing entry.
		row.findViewById(R.id.post_options_btn).performClick();
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		Menu m = pm.getMenu();
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getTitle().equals(main.getString(title))) {
				shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
				return;
			}
		}
		throw new AssertionError("no option " + main.getString(title));
	}

	/** The requests of the method sent with that "from". */
	private List<ApiServer.Request> requests(String method, String from) {
		// Uses from.equals so requests with no "from" parameter are skipped instead of throwing.
		List<ApiServer.Request> out = new ArrayList<ApiServer.Request>();
		for (ApiServer.Request r : server.requests()) {
			if (r.method.equals(method) && from.equals(r.params.get("from"))) {
				out.add(r);
			}
		}
		return out;
	}

	private static Bundle args(Intent i) {
		return i.getBundleExtra("args");
	}

	@Test
	public void theFeedShowsItsPostsWithAuthorTextCountersRepostAndPhoto() throws Exception {
		feed(post(-3, 2, "shared", REPOST), post(2, 1, "Hello", PHOTO));
		start(2);
		// The first page asks for 20 posts from cursor "0".
		assertEquals("20", server.last("newsfeed.get").params.get("count"));
		assertEquals("0", server.last("newsfeed.get").params.get("from"));

		// Row 0 is the newer repost (id 2) on group -3: the poster is the group, while the repost
		// name and text come from the copy_* fields.
		NewsItemView repost = row(0);
		assertEquals("Club", text(repost, R.id.poster_name_view));
		assertEquals("Ann Lee", text(repost, R.id.post_retweet_name));
		assertEquals("look", text(repost, R.id.post_retweet_text));
		// Row 1 shows the fixed counters and one attachment view, and its repost name view is
		// GONE.
		NewsItemView photo = row(1);
		assertEquals("Ann Lee", text(photo, R.id.poster_name_view));
		assertEquals("Hello", text(photo, R.id.post_view));
		assertFalse(text(photo, R.id.post_info_view).isEmpty());
		assertEquals("2", text(photo, R.id.post_comments));
		assertEquals("5", text(photo, R.id.post_likes));
		assertEquals("1", text(photo, R.id.post_reposts));
		assertEquals(1, ((ViewGroup) photo.findViewById(R.id.post_attach_container)).getChildCount());
		assertEquals(View.GONE, photo.findViewById(R.id.post_retweet_name).getVisibility());
	}

	@Test
	public void scrollingToTheEndShowsTheBufferedPostsAndPreloadsTheNext() throws Exception {
		// The first page holds 20 posts but only 10 are shown; the other 10 wait in preloadedNews.
		// The n1 page is keyed, so it only serves the later preload.
		server.answer("newsfeed.get", page("n1", posts(100, 20)));
		server.answer("newsfeed.get", "from", "n1", page("n2", posts(80, 10)));
		start(10);
		assertEquals(10, view.preloadedNews.size());

		// Scrolling to the last row shows the 10 buffered posts and fetches the next 10 with
		// offset 20. That page, starting at post 80, becomes the new buffer.
		view.list.setSelection(view.list.getCount() - 1);
		waitFor(() -> view.getCount() == 20 && view.preloadedNews.size() == 10);
		assertEquals("10", server.last("newsfeed.get").params.get("count"));
		assertEquals("20", server.last("newsfeed.get").params.get("offset"));
		assertEquals("post 80", view.preloadedNews.get(0).text);
	}

	@Test
	public void pullToRefreshLoadsTheFirstPageAgainAndDropsTheOldBuffer() throws Exception {
		server.answer("newsfeed.get", page("n1", posts(100, 20)));
		start(10);
		// A fresh unkeyed answer of 3 posts serves the refresh, and the keyed m1 answer is an
		// empty page after it.
		server.answer("newsfeed.get", page("m1", posts(300, 3)));
		server.answer("newsfeed.get", "from", "m1", page("m2"));
		view.list.refresh();
		waitFor(() -> view.getCount() == 3 && !view.dataLoading);
		// The second request from cursor "0" is the refresh, and it restarts at offset 0.
		assertEquals("0", requests("newsfeed.get", "0").get(1).params.get("offset"));
		assertEquals("post 300", text(row(0), R.id.post_view));
		// at the end the next page is asked for, not the 10 posts buffered before shown
		view.list.setSelection(view.list.getCount() - 1);
		// The count stays at 3 because the m1 page is empty, and the refresh indicator must be off
		// at the end.
		waitFor(() -> requests("newsfeed.get", "m1").size() == 1 && !view.dataLoading);
		assertEquals(3, view.getCount());
		assertFalse(view.list.isRefreshing());
	}

	@Test
	public void aPullWhileAPageLoadsEndsItsIndicator() throws Exception {
		server.answer("newsfeed.get", page("n1", posts(100, 20)));
		start(10);
		// A refresh pulled while loadData(false) is still running must not leave the refresh
		// indicator on. The wait lets that load finish before the test ends.
		view.loadData(false);
		view.list.refresh();
		assertFalse(view.list.isRefreshing());
		waitFor(() -> !view.dataLoading);
	}

	@Test
	public void onResumeTheNewPostsBarOffersThePostsAboveTheShownOnes() throws Exception {
		// Starts with posts 2 and 1. A new feed of four is then queued, and pause plus resume
		// triggers the check for newer posts.
		feed(post(2, 2, "B", ""), post(2, 1, "A", ""));
		start(2);
		feed(post(2, 4, "Y", ""), post(2, 3, "X", ""), post(2, 2, "B", ""), post(2, 1, "A", ""));
		controller.pause().resume();
		OverlayTextView bar = find(view, OverlayTextView.class);
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		// The bar counts only the posts above the shown top (ids 4 and 3), giving "2 new posts".
		assertEquals("2 new posts", bar.getText().toString());

		// Tapping the bar inserts them at once with Y first. The cache is then rewritten with all
		// four entries.
		bar.performClick();
		assertEquals(4, view.getCount());
		assertEquals("Y", view.news.get(0).text);
		waitFor(() -> NewsfeedCache.get(main).size() == 4);
		assertEquals("Y", NewsfeedCache.get(main).get(0).text);
	}

	@Test
	public void theSpinnerSwitchesToRecommendationsAndToTheUsersLists() throws Exception {
		feed(post(2, 1, "A", ""));
		// The lists reply is count-first, with one list of id 5 titled "Work". It adds a fourth
		// spinner entry and is stored by NewsfeedCache.
		server.answer("newsfeed.getLists", "[1,{\"id\":5,\"title\":\"Work\"}]");
		start(1);
		// a switch while a page is loading is dropped, so the next page's (empty) load ends first
		waitFor(() -> main.getSupportActionBar().getNavigationItemCount() == 4 && requests("newsfeed.get", "n1").size() == 1 && !view.dataLoading);
		assertEquals("Work", NewsfeedCache.getLists().get(0).title);

		server.answer("newsfeed.getRecommended", page("r1", post(-3, 9, "liked by many", "")));
		server.answer("newsfeed.getRecommended", "from", "r1", page("r2"));
		// Index 1 switches the feed to newsfeed.getRecommended.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> view.getCount() == 1 && view.news.get(0).postID == 9 && !view.dataLoading);
		// Index 3 is the first user list. It requests newsfeed.get with source_ids "list5" and
		// saves list id 5 under feed_list.
		main.getSupportActionBar().setSelectedNavigationItem(3);
		waitFor(() -> "list5".equals(server.last("newsfeed.get").params.get("source_ids")));
		assertEquals(5, main.getSharedPreferences((String) null, 0).getInt("feed_list", 0));
	}

	@Test
	public void attachingTheFeedAgainKeepsTheChosenFeed() throws Exception {
		feed(post(2, 1, "A", ""));
		server.answer("newsfeed.getRecommended", page("r1", post(-3, 9, "liked by many", "")));
		server.answer("newsfeed.getRecommended", "from", "r1", page("r2"));
		start(1);
		waitFor(() -> requests("newsfeed.get", "n1").size() == 1 && !view.dataLoading);
		main.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> view.getCount() == 1 && view.news.get(0).postID == 9 && !view.dataLoading);
		// Removes and re-adds the same fragment instance. The recommended feed is stored as -1 in
		// feed_list, and post 9 must still be shown, so re-attaching keeps the chosen feed.
		android.support.v4.app.Fragment news = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		main.getSupportFragmentManager().beginTransaction().remove(news).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.getSupportFragmentManager().beginTransaction().add(R.id.main_content, news).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, main.getSharedPreferences((String) null, 0).getInt("feed_list", 0));
		assertEquals(9, view.news.get(0).postID);
	}

	@Test
	public void theFirstLoadAfterAStartComesFromTheCache() throws Exception {
		feed(post(2, 1, "A", PHOTO));
		start(1);
		// Destroys the activity and empties the in-memory feed. It also turns off refreshOnOpen so
		// the restart does not refresh, and counts the first-page requests made so far.
		controller.pause().stop().destroy();
		Posts.feed.clear();
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putBoolean("refreshOnOpen", false).commit();
		int firstPages = requests("newsfeed.get", "0").size();

		start(1);
		// The cached post is shown again with its photo attachment.
		assertEquals("A", text(row(0), R.id.post_view));
		assertEquals(1, ((ViewGroup) row(0).findViewById(R.id.post_attach_container)).getChildCount());
		// only the page after the cached one is asked for
		assertEquals(firstPages, requests("newsfeed.get", "0").size());
	}

	@Test
	public void aPostsOptionsCopyItsLinkShowTheOriginalAndOpenTheEditor() throws Exception {
		// Post 1 is on the signed-in user's own wall and editable, so it has the edit entry.
		feed(post(-3, 2, "shared", REPOST), post(1, 1, "mine", ",\"can_edit\":1"));
		start(2);
		option(row(1), R.string.copy_link);
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied link ends in /wall + owner_id + "_" + post_id, here /wall1_1.
		assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/wall1_1"));

		// Show original on the repost opens a URL built from copy_owner_id and copy_post_id,
		// ending /wall2_7.
		option(row(0), R.string.show_original_post);
		assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().endsWith("/wall2_7"));

		// Edit on an own plain post opens NewPostActivity with the entry under "edit". The repost
		// edit in the next test opens a dialog instead.
		option(row(1), R.string.edit);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(NewPostActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("mine", ((NewsEntry) edit.getParcelableExtra("edit")).text);
	}

	@Test
	public void showOriginalOpensTheOriginalPostWithItsCommentsOrAnErrorToast() throws Exception {
		feed(post(-3, 2, "shared", REPOST));
		start(1);
		option(row(0), R.string.show_original_post);
		Intent link = shadowOf(main).getNextStartedActivity();
		// The post link resolves to LinkRedirActivity through the package manager.
		assertEquals(LinkRedirActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// With execute failing (code 15), the redirect finishes, shows the generic error toast and
		// starts nothing.
		server.error("execute", 15, "Access denied");
		android.app.Activity failed = Robolectric.buildActivity(LinkRedirActivity.class, link).setup().get();
		waitFor(failed::isFinishing);
		assertEquals(main.getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(failed).getNextStartedActivity());

		// The execute reply holds the post under w and its author under p; wall.getComments
		// returns one comment.
		server.answer("execute", "{\"w\":[{\"id\":7,\"to_id\":2,\"from_id\":2,\"date\":" + DAY_AGO + ",\"text\":\"the original\",\"comments\":{\"count\":1}}],"
				+ "\"p\":[{\"uid\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_rec\":\"\",\"photo_medium_rec\":\"\"}]}")
				.answer("wall.getComments", "{\"count\":1,\"items\":[{\"id\":1,\"from_id\":2,\"text\":\"Nice\"}],\"profiles\":[{\"uid\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}");
		android.app.Activity redir = Robolectric.buildActivity(LinkRedirActivity.class, link).setup().get();
		waitFor(redir::isFinishing);
		// The redirect asks for the post as "owner_post", here 2_7. It then starts the post
		// screen, whose list holds the post and its one comment.
		assertTrue(server.last("execute").params.get("code").contains("posts:\"2_7\""));
		android.app.Activity post = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(redir).getNextStartedActivity()).setup().get();
		android.widget.ListView list = find(post.getWindow().getDecorView(), android.widget.ListView.class);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("the original", text(list.getChildAt(0), R.id.post_view));
		assertEquals("7", server.last("wall.getComments").params.get("post_id"));
	}

	@Test
	public void theOptionsHideDeleteAndEditSendTheirRequests() throws Exception {
		// Rows come in order 4, 3, 2, 1; posts 4 and 2 belong to user 2, post 3 is the user's own,
		// and post 1 is the group's repost.
		feed(post(2, 4, "ann", ""), post(1, 3, "mine", ""), post(2, 2, "ann2", ""), post(-3, 1, "shared", REPOST));
		server.answer("newsfeed.addBan", "1").answer("wall.delete", "1").answer("wall.edit", "1");
		start(4);

		// Hiding row 0 bans uid 2 and drops both of that user's posts, leaving posts 3 and 1.
		option(row(0), R.string.hide_from_newsfeed);
		waitFor(() -> view.getCount() == 2);
		assertEquals("2", server.last("newsfeed.addBan").params.get("uids"));

		// Deleting the own post needs the confirm button. The request carries owner 1 and post 3,
		// and the first broadcast sent is POST_DELETED with that post id.
		option(row(0), R.string.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> view.getCount() == 1);
		assertEquals("1", server.last("wall.delete").params.get("owner_id"));
		assertEquals("3", server.last("wall.delete").params.get("post_id"));
		Intent deleted = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.syvitix.androidnmw5.POST_DELETED", deleted.getAction());
		assertEquals(3, deleted.getIntExtra("post_id", 0));

		// Editing the repost opens a text dialog. The saved text becomes its retweetText in the
		// view and in the cache, and stays null for every other cached post.
		option(row(0), R.string.edit);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText("better");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "better".equals(view.news.get(0).retweetText));
		assertEquals("better", server.last("wall.edit").params.get("message"));
		assertEquals("1", server.last("wall.edit").params.get("post_id"));
		for (NewsEntry e : NewsfeedCache.get(main)) {
			assertEquals(e.postID == 1 ? "better" : null, e.retweetText);
		}
	}

	@Test
	public void anEditedRepostCommentIsBroadcastOnlyToHoldersOfTheDataPermission() throws Exception {
		feed(post(-3, 1, "shared", REPOST));
		server.answer("wall.edit", "1");
		start(1);
		// The returned list must stay empty after the repost edit and a looper idle.
		List<Intent> got = receivedByAnotherApp("com.syvitix.androidnmw5.POST_REPLACED");
		option(row(0), R.string.edit);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText("better");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "better".equals(view.news.get(0).retweetText));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
	}

	@Test
	public void aLikeIsShownAtOnceAndThenTakesTheCountOfTheReply() throws Exception {
		feed(post(2, 1, "A", ""));
		// likes.add answers 9 likes and 3 reposts; likes.delete answers 8 likes.
		server.answer("likes.add", "{\"likes\":9,\"reposts\":3}").answer("likes.delete", "{\"likes\":8}");
		start(1);
		NewsItemView r = row(0);
		TextView likes = (TextView) r.findViewById(R.id.post_likes);

		// The tap shows 5 + 1 = 6 and the selected state before any reply. The reply's 9 likes and
		// 3 reposts then replace the counts.
		likes.performClick();
		assertEquals("6", likes.getText().toString());
		assertTrue(likes.isSelected());
		waitFor(() -> "9".equals(likes.getText().toString()));
		assertEquals("2", server.last("likes.add").params.get("owner_id"));
		assertEquals("1", server.last("likes.add").params.get("item_id"));
		assertEquals("3", text(r, R.id.post_reposts));

		// A second tap unlikes: the count takes the delete reply's 8, and the view is no longer
		// selected.
		likes.performClick();
		waitFor(() -> "8".equals(likes.getText().toString()));
		assertFalse(likes.isSelected());
	}

	@Test
	public void tapsOnARowOpenTheProfilePostCommentsRepostAndPhotoScreens() throws Exception {
		feed(post(2, 1, "A", PHOTO));
		start(1);
		NewsItemView r = row(0);

		// The avatar opens the profile of the post's author, id 2.
		r.findViewById(R.id.user_photo).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals("ProfileFragment", i.getStringExtra("class"));
		assertEquals(2, args(i).getInt("id"));

		r.findViewById(R.id.post_comments).performClick();
		i = shadowOf(main).getNextStartedActivity();
		assertEquals("PostViewFragment", i.getStringExtra("class"));
		assertTrue(args(i).getBoolean("comment"));

		// A row click goes through the list and passes the entry itself; the comments button opens
		// the same fragment with comment set.
		int pos = view.list.getPositionForView(r);
		view.list.performItemClick(r, pos, view.list.getItemIdAtPosition(pos));
		i = shadowOf(main).getNextStartedActivity();
		assertEquals("PostViewFragment", i.getStringExtra("class"));
		assertEquals(1, ((NewsEntry) args(i).getParcelable("entry")).postID);

		r.findViewById(R.id.post_reposts).performClick();
		i = shadowOf(main).getNextStartedActivity();
		assertEquals(RepostActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, ((NewsEntry) i.getParcelableExtra("post")).postID);

		((ViewGroup) r.findViewById(R.id.post_attach_container)).getChildAt(0).performClick();
		i = shadowOf(main).getNextStartedActivity();
		assertEquals("PhotoViewerFragment", i.getStringExtra("class"));
		assertEquals(1, args(i).getParcelableArrayList("list").size());
	}

	@Test
	public void searchOpensFromTheSpinnerAndShowsThePostsFound() throws Exception {
		feed(post(2, 1, "A", ""));
		server.answer("newsfeed.search", page("s1", post(2, 5, "cats", "")));
		server.answer("newsfeed.search", "from", "s1", page("s2"));
		start(1);
		// Spinner index 2 opens NewsfeedSearchActivity, and the spinner goes back to index 0.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsfeedSearchActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());

		NewsfeedSearchActivity search = Robolectric.buildActivity(NewsfeedSearchActivity.class, open).setup().get();
		view = find(search.getWindow().getDecorView(), NewsView.class);
		EditText box = (EditText) search.findViewById(R.id.search_box);
		box.setText("cats");
		// The search action sends q with offset 0 from cursor "0", and the result is shown in the
		// search screen's own NewsView.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> view.getCount() == 1);
		assertEquals("cats", requests("newsfeed.search", "0").get(0).params.get("q"));
		assertEquals("0", requests("newsfeed.search", "0").get(0).params.get("offset"));
		assertEquals("cats", text(row(0), R.id.post_view));
	}

	@Test
	public void aTextPostShowsItsTextInTheFeedRightAway() throws Exception {
		feed(post(2, 1, "A", ""));
		// wall.post answers the new post id 5. PostsTest.menu triggers the menu item on the given
		// activity.
		server.answer("wall.post", "{\"post_id\":5}");
		start(1);
		PostsTest.menu(main, R.id.newpost);
		Activity np = Robolectric.buildActivity(NewPostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) np.findViewById(R.id.newpost_text)).setText("my first words");
		PostsTest.menu(np, R.id.newpost_send);
		// After sending, the new post shows on top of the feed without a reload.
		waitFor(() -> view.getCount() == 2);
		assertEquals("my first words", text(row(0), R.id.post_view));
	}

	@Test
	public void thePostBroadcastsAddUpdateReplaceAndRemovePosts() throws Exception {
		feed(post(1, 1, "A", ""));
		start(1);
		// Each broadcast is sent with the ACCESS_DATA permission and is matched to posts by
		// owner_id and post_id.
		String perm = "com.syvitix.androidnmw5.permission.ACCESS_DATA";
		NewsEntry mine = new NewsEntry();
		mine.ownerID = mine.userID = 1;
		mine.postID = 2;
		mine.text = "new";
		// NEW_POST_ADDED puts the entry above the existing post.
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.NEW_POST_ADDED").putExtra("entry", mine), perm);
		waitFor(() -> view.getCount() == 2 && "new".equals(view.news.get(0).text));

		// POST_UPDATED sets post 1, now at index 1, to 7 likes and sets its flag 8.
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.POST_UPDATED").putExtra("owner_id", 1).putExtra("post_id", 1)
				.putExtra("likes", 7).putExtra("liked", true), perm);
		waitFor(() -> view.news.get(1).numLikes == 7 && view.news.get(1).flag(8));

		mine.text = "edited";
		// POST_REPLACED swaps in the edited entry, and POST_DELETED then removes post 2.
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.POST_REPLACED").putExtra("entry", mine), perm);
		waitFor(() -> "edited".equals(view.news.get(0).text));

		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.POST_DELETED").putExtra("owner_id", 1).putExtra("post_id", 2), perm);
		waitFor(() -> view.getCount() == 1);
	}

	@Test
	public void theFeedCacheKeepsPostsWithTheirRepostAndPhotoAndSortsAddedOnesByTime() throws Exception {
		// The same one-name map serves both name lookups. The key strings name the JSON fields for
		// owner and post id.
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		names.put(2, "Ann Lee");
		ArrayList<NewsEntry> list = new ArrayList<NewsEntry>();
		list.add(new NewsEntry(new JSONObject(post(2, 5, "Hi &amp; bye", REPOST + PHOTO)), names, names, "source_id", "source_id", "post_id"));
		list.add(new NewsEntry(new JSONObject(post(2, 3, "three", "")), names, names, "source_id", "source_id", "post_id"));
		Context ctx = VKApplication.context;
		// replace stores the list and records a nonzero update time.
		NewsfeedCache.replace(list, ctx);

		NewsEntry e = NewsfeedCache.get(ctx).get(0);
		// Escaped text is stored unescaped in both text and the preview, for example "&amp;"
		// becomes "&". The repost fields, flag 32 and the photo's thumb URL survive the cache.
		assertEquals("Hi & bye", e.text);
		assertEquals("Hi & bye", e.displayablePreviewText.toString());
		assertEquals("Ann Lee", e.retweetUserName);
		assertEquals(7, e.retweetOrigId);
		assertTrue(e.flag(32));
		assertEquals("p.png", ((PhotoAttachment) e.attachments.get(0)).getThumbURL());
		assertTrue(NewsfeedCache.getUpdateTime(ctx) > 0);

		NewsEntry four = new NewsEntry(new JSONObject(post(2, 4, "four", "")), names, names, "source_id", "source_id", "post_id");
		// add places post 4 by date, between posts 5 and 3. remove(2, 5) then deletes owner 2's
		// post 5, leaving post 4 first and two entries.
		NewsfeedCache.add(four, ctx);
		assertEquals("four", NewsfeedCache.get(ctx).get(1).text);
		NewsfeedCache.remove(2, 5, ctx);
		assertEquals("four", NewsfeedCache.get(ctx).get(0).text);
		assertEquals(2, NewsfeedCache.get(ctx).size());
	}
}
