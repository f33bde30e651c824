/*
 * Drives a profile page under Robolectric against the ApiServer that ServerTest starts. Each test
 * registers canned replies for the header request (execute) and the wall request
 * (execute.wallGetWrap), opens the page, and waits with waitFor until both have filled the list.
 * It then asserts on the header's text, the intents started, the menu's item ids or the parameters
 * the server last received. The builders photo, user, group, post and wall put those replies
 * together by string concatenation, so the names and texts passed to them must not contain quotes.
 * header, text, tap and menu read the page as a user would see it, and main is built once per test
 * and shared by open and the tests.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidnmw5.ui.ErrorView;
import com.syvitix.androidnmw5.ui.PhotoFeedView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A user's and a group's page (ProfileFragment with ProfileView): the header from GetWallInfo, the
 * wall from WallGet, the counters, the menu, the status and the profile photo.
 */
public class ProfileTest extends ServerTest {
	/**
	 * Builds one photo with two sizes whose src strings embed pid, so pid 31 yields m31.png and
	 * x31.png. user puts two of these in its photos array, and the photos.get reply reuses it.
	 */
	static String photo(int pid, int owner) {
		return "{\"pid\":" + pid + ",\"aid\":-7,\"owner_id\":" + owner + ",\"created\":1765700000,\"sizes\":[{\"type\":\"m\",\"src\":\"m" + pid
				+ ".png\",\"width\":130,\"height\":97},{\"type\":\"x\",\"src\":\"x" + pid + ".png\",\"width\":604,\"height\":453}]}";
	}

	/** GetWallInfo's reply for a user; more adds fields. */
	static String user(String name, String more) {
		// The photos array starts with the count 30 that the header shows as "30\nphotos", and
		// name1 and name2 are the name plus -ins and -gen. more is spliced in just before the
		// closing brace, so it must be empty or begin with a comma.
		return "{\"name\":\"" + name + "\",\"name1\":\"" + name + "-ins\",\"name2\":\"" + name + "-gen\",\"photo\":\"p.png\",\"city\":\"Springfield\",\"online\":1,\"can_post\":1,\"sex\":2"
				+ ",\"counters\":{\"friends\":5,\"followers\":3,\"videos\":1,\"audios\":4},\"photos\":[30," + photo(31, 2) + "," + photo(32, 2) + "]" + more + "}";
	}

	/** GetWallInfo's reply for a group. */
	static String group(String name) {
		// nmem and ndoc give the 24 members and 2 documents the group test reads back. photos
		// holds only a zero count, and the group's status text comes from this reply rather than
		// from the wall reply.
		return "{\"info\":{\"name\":\"" + name + "\",\"type\":\"group\",\"is_closed\":0,\"is_admin\":0,\"photo_medium\":\"g.png\"},\"photos\":[0]"
				+ ",\"nmem\":24,\"ndoc\":2,\"status\":{\"text\":\"Walks on Saturday\"}}";
	}

	/**
	 * Both from_id and to_id are the owner, and text goes in unescaped.
	 */
	static String post(int owner, int id, String text) {
		return "{\"id\":" + id + ",\"from_id\":" + owner + ",\"to_id\":" + owner + ",\"date\":1765790000,\"text\":\"" + text + "\"}";
	}

	/** WallGet's reply: the total and n posts with ids from first down. */
	static String wall(int owner, int total, int first, int n, String status) {
		// The wall array starts with the total, followed by n posts counting down from first. For
		// example, wall(2, 25, 100, 20, "") holds posts 100 down to 81, and wall(2, 25, 80, 5, "")
		// holds the next five, 80 down to 76.
		StringBuilder w = new StringBuilder("[" + total);
		for (int i = 0; i < n; i++) {
			w.append(",").append(post(owner, first - i, "post " + (first - i)));
		}
		// status is appended before the closing brace like user's more, so it must be empty or
		// begin with a comma. A user page's status line is filled from this part of the reply.
		return "{\"wall\":" + w + "],\"profiles\":[{\"uid\":" + owner + ",\"first_name\":\"A\",\"last_name\":\"B\",\"photo\":\"\",\"photo_medium_rec\":\"\"}]" + status + "}";
	}

	/**
	 * The permission passed to every sendBroadcast in the broadcast test.
	 */
	private static final String PERM = "com.syvitix.androidnmw5.permission.ACCESS_DATA";
	private MainActivity main;

	/**
	 * Builds MainActivity lazily, once per test instance, because Navigate.to in open needs it as
	 * the launching activity. Tests that read the main field directly do so only after main() or
	 * open has run.
	 */
	private MainActivity main() {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		}
		return main;
	}

	/** Opens the page of id as a post's avatar does; waits for its header and n posts. */
	private ProfileView open(int id, int n) throws Exception {
		Bundle args = new Bundle();
		args.putInt("id", id);
		Navigate.to("ProfileFragment", args, main());
		// getNextStartedActivity consumes the intent that Navigate.to just started, so each open
		// builds exactly its own FragmentWrapperActivity even when a test opens several pages.
		Activity page = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		ProfileView v = find(page.findViewById(R.id.fragment_wrapper), ProfileView.class);
		loaded(v, n);
		return v;
	}

	private static void loaded(ProfileView v, int n) throws Exception {
		// Both checks are needed because the header and the wall arrive from separate requests.
		// getCount counts wall posts, so n is 0 for an empty wall, and a non-empty profile_name
		// shows that the header reply has been applied.
		waitFor(() -> v.getCount() == n && text(v, R.id.profile_name).length() > 0);
	}

	static View header(ProfileView v) {
		ListView list = v.list;
		// When a list has headers its adapter is a HeaderViewListAdapter, and for a header
		// position its getView returns the header view itself. Taking the last header therefore
		// reaches the live widgets rather than a copy.
		return ((HeaderViewListAdapter) list.getAdapter()).getView(list.getHeaderViewsCount() - 1, null, list);
	}

	static String text(ProfileView v, int id) {
		TextView tv = (TextView) header(v).findViewById(id);
		// A hidden TextView reads as "", so asserting "" checks that a counter which does not
		// apply is hidden, such as friends on a group or members on a user.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** Taps the header's view and returns the screen it opened. */
	private Intent tap(ProfileView v, int id) {
		header(v).findViewById(id).performClick();
		// Idling lets the work the click handler posts run before the started intent is read. When
		// the click started nothing, the result is null, which the status test asserts for another
		// user's page.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((Activity) v.getContext()).getNextStartedActivity();
	}

	/** Builds the screen's options menu: the visible items' ids; picks the item pick unless 0. */
	private static List<Integer> menu(Activity a, int pick) throws Exception {
		RoboMenu m = new RoboMenu(a);
		// The fresh RoboMenu is filled through the same panel callbacks the framework uses, create
		// and then prepare, so the visibility set while preparing is what gets read. Prepare works
		// on the items that create added, so the order of these two calls matters.
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).isVisible()) {
				ids.add(m.getItem(i).getItemId());
			}
		}
		// pick 0 only inspects the menu. The item is selected after the ids are collected, so the
		// returned list shows the menu before the selection takes effect.
		if (pick != 0) {
			a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.findItem(pick));
		}
		return ids;
	}

	@Test
	public void theMenusHeaderEntryShowsTheOwnProfileAndWall() throws Exception {
		// The header reply is keyed on the code fragment uids:1,fields, which ties it to user 1's
		// request.
		server.answer("execute", "code", "uids:1,fields", user("Alex Morgan", ""));
		server.answer("execute.wallGetWrap", wall(1, 2, 12, 2, ",\"status\":{\"text\":\"At the lake\"}"));
		ListView menu = find(main().findViewById(android.R.id.content), MenuListView.class).list;
		// Position 0 of the side menu opens the own profile inside MainActivity's main_content,
		// not in a wrapper activity, so the view is found there.
		menu.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ProfileView v = find(main.findViewById(R.id.main_content), ProfileView.class);
		loaded(v, 2);
		assertEquals(main.getString(R.string.profile), main.getTitle().toString());
		assertEquals("Alex Morgan", text(v, R.id.profile_name));
		assertEquals("At the lake", text(v, R.id.profile_status));
		// The counter texts come from the user reply's counters: friends 5 and followers 3. The
		// photos count 30 is the leading number of the photos array.
		assertEquals("5\nfriends", text(v, R.id.profile_friends));
		assertEquals("3\nfollowers", text(v, R.id.profile_followers));
		assertEquals("30\nphotos", text(v, R.id.profile_photos));
		assertEquals("", text(v, R.id.profile_members));
		// The strip's first child holds one view for each of the two photo objects in the reply.
		assertEquals(2, ((ViewGroup) ((PhotoFeedView) header(v).findViewById(R.id.profile_photo_feed)).getChildAt(0)).getChildCount());
		// the own page asks for the own script, and the wall from its first post
		assertTrue(server.last("execute").params.get("code").contains("timezone"));
		assertEquals("1", server.last("execute.wallGetWrap").params.get("owner_id"));
		assertEquals("0", server.last("execute.wallGetWrap").params.get("offset"));
	}

	@Test
	public void aGroupPageShowsItsStatusTypeAndCounters() throws Exception {
		// The group page is opened with id -3, and its header reply is keyed on the code fragment
		// var g=3;, while the wall is asked for owner -3.
		server.answer("execute", "code", "var g=3;", group("Hiking Club"));
		server.answer("execute.wallGetWrap", wall(-3, 1, 5, 1, ""));
		ProfileView v = open(-3, 1);
		assertEquals(main.getString(R.string.group), ((Activity) v.getContext()).getTitle().toString());
		assertEquals("Hiking Club", text(v, R.id.profile_name));
		assertEquals("Walks on Saturday", text(v, R.id.profile_status));
		// is_closed 0 in the reply is expected to show as the open-group subtitle.
		assertEquals(main.getString(R.string.open_group), text(v, R.id.profile_subtitle));
		assertEquals("24\nmembers", text(v, R.id.profile_members));
		assertEquals("2\ndocuments", text(v, R.id.profile_docs));
		assertEquals("", text(v, R.id.profile_friends));
		assertEquals("-3", server.last("execute.wallGetWrap").params.get("owner_id"));
	}

	@Test
	public void theCountersAndThePhotoStripOpenTheOwnersScreens() throws Exception {
		server.answer("execute", "code", "uids:2,fields", user("Sam Reed", ""));
		server.answer("execute.wallGetWrap", wall(2, 0, 0, 0, ""));
		ProfileView v = open(2, 0);
		// Each tap consumes one started intent, so the screens are checked one after another. Each
		// intent carries the fragment's name in class and its arguments in args.
		Intent i = tap(v, R.id.profile_friends);
		assertEquals("FriendsFragment", i.getStringExtra("class"));
		assertEquals(2, i.getBundleExtra("args").getInt("uid"));
		i = tap(v, R.id.profile_followers);
		assertEquals("UserListFragment", i.getStringExtra("class"));
		assertEquals(5, i.getBundleExtra("args").getInt("type"));
		assertEquals(2, i.getBundleExtra("args").getInt("uid"));
		i = tap(v, R.id.profile_photos);
		assertEquals("PhotoAlbumsListFragment", i.getStringExtra("class"));
		assertEquals(2, i.getBundleExtra("args").getInt("uid"));
		// user_name_ins holds the reply's name1.
		assertEquals("Sam Reed-ins", i.getBundleExtra("args").getCharSequence("user_name_ins"));
		i = tap(v, R.id.profile_videos);
		assertEquals("VideoListFragment", i.getStringExtra("class"));
		// The video screen's argument is keyed username_ins, unlike the photo screen's
		// user_name_ins.
		assertEquals("Sam Reed-ins", i.getBundleExtra("args").getCharSequence("username_ins"));
		i = tap(v, R.id.profile_audios);
		assertEquals("AudioListFragment", i.getStringExtra("class"));
		assertEquals(2, i.getBundleExtra("args").getInt("uid"));
		// the second photo of the strip opens the viewer there, paging on through the owner's photos
		PhotoFeedView feed = (PhotoFeedView) header(v).findViewById(R.id.profile_photo_feed);
		((ViewGroup) feed.getChildAt(0)).getChildAt(1).performClick();
		i = shadowOf((Activity) v.getContext()).getNextStartedActivity();
		assertEquals("PhotoViewerFragment", i.getStringExtra("class"));
		Bundle args = i.getBundleExtra("args");
		// list holds only the two photos in the reply, position 1 is the tapped child, and total
		// carries the 30 from the reply's leading count.
		assertEquals(2, args.getParcelableArrayList("list").size());
		assertEquals(1, args.getInt("position"));
		assertEquals(2, args.getInt("all_uid"));
		assertEquals(30, args.getInt("total"));

		server.answer("execute", "code", "var g=3;", group("Hiking Club"));
		// The wall reply is not registered again, so the earlier empty wall reply also answers
		// -3's wall. That is enough because open waits for 0 posts.
		v = open(-3, 0);
		i = tap(v, R.id.profile_members);
		assertEquals("UserListFragment", i.getStringExtra("class"));
		// Members take the group id as a positive gid, while documents take the negative owner id
		// oid.
		assertEquals(1, i.getBundleExtra("args").getInt("type"));
		assertEquals(3, i.getBundleExtra("args").getInt("gid"));
		i = tap(v, R.id.profile_docs);
		assertEquals("DocumentsFragment", i.getStringExtra("class"));
		assertEquals(-3, i.getBundleExtra("args").getInt("oid"));
	}

	@Test
	public void theMenuAddsAFriendJoinsAndLeavesAGroupAndPostsOnTheWall() throws Exception {
		server.answer("execute", "code", "uids:3,fields", user("Kim Lane", ""));
		server.answer("execute.wallGetWrap", wall(3, 0, 0, 0, ""));
		server.answer("friends.add", "1");
		ProfileView v = open(3, 0);
		Activity page = (Activity) v.getContext();
		// A user who is not a friend and whose wall has can_post 1 offers newpost and then
		// add_friend. Picking add_friend sends friends.add in the background, hence the waitFor.
		assertEquals(List.of(R.id.newpost, R.id.add_friend), menu(page, R.id.add_friend));
		waitFor(() -> server.count("friends.add") == 1);
		assertEquals("3", server.last("friends.add").params.get("uid"));
		// The menu is rebuilt on each poll, so add_friend drops out once the page has registered
		// the new friendship.
		waitFor(() -> !menu(page, 0).contains(R.id.add_friend));
		menu(page, R.id.newpost);
		Intent post = shadowOf(page).getNextStartedActivity();
		assertEquals(NewPostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(3, post.getIntExtra("uid", 0));

		// a friend is not offered again, and a wall closed to posts offers no new post
		server.answer("execute", "code", "uids:2,fields", user("Sam Reed", ",\"is_friend\":1,\"can_post\":0"));
		// An empty list means neither newpost nor add_friend is visible for this page.
		assertEquals(List.of(), menu((Activity) open(2, 0).getContext(), 0));

		server.answer("execute", "code", "var g=3;", group("Hiking Club"));
		server.answer("groups.join", "1");
		server.answer("groups.leave", "1");
		Activity club = (Activity) open(-3, 0).getContext();
		// Joining swaps join_group for leave_group once groups.join answers, and leaving swaps it
		// back. Both requests carry the positive gid 3.
		assertEquals(List.of(R.id.newpost, R.id.join_group), menu(club, R.id.join_group));
		waitFor(() -> menu(club, 0).contains(R.id.leave_group));
		assertEquals("3", server.last("groups.join").params.get("gid"));
		menu(club, R.id.leave_group);
		waitFor(() -> menu(club, 0).contains(R.id.join_group));
		assertEquals("3", server.last("groups.leave").params.get("gid"));
	}

	@Test
	public void theOwnStatusIsEditedAndShown() throws Exception {
		server.answer("execute", "code", "uids:1,fields", user("Alex Morgan", ""));
		server.answer("execute.wallGetWrap", wall(1, 0, 0, 0, ""));
		server.answer("status.set", "1");
		ProfileView v = open(1, 0);
		Activity page = (Activity) v.getContext();
		// with no status the own line asks for one
		waitFor(() -> main.getString(R.string.profile_set_status).equals(text(v, R.id.profile_status)));
		// The own status line opens StatusActivity with can_edit set and an empty status, since
		// neither reply carries a status.
		Intent edit = tap(v, R.id.profile_status);
		assertEquals(StatusActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.hasExtra("can_edit"));
		assertEquals("", edit.getStringExtra("status"));

		// StatusActivity is built from the very intent the page started, so its result can be
		// matched back to that request.
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class, edit).setup().get();
		status.edit.setText("Out hiking");
		status.sendBtn.performClick();
		waitFor(() -> status.isFinishing());
		assertEquals("Out hiking", server.last("status.set").params.get("text"));
		assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
		// The result is delivered to the page explicitly with receiveResult, keyed by the edit
		// intent, before the header is checked.
		shadowOf(page).receiveResult(edit, Activity.RESULT_OK, shadowOf(status).getResultIntent());
		assertEquals("Out hiking", text(v, R.id.profile_status));

		// another user's status line opens nothing
		server.answer("execute", "code", "uids:2,fields", user("Sam Reed", ""));
		server.answer("execute.wallGetWrap", wall(2, 0, 0, 0, ",\"status\":{\"text\":\"Away\"}"));
		ProfileView other = open(2, 0);
		waitFor(() -> text(other, R.id.profile_status).equals("Away"));
		assertEquals(null, tap(other, R.id.profile_status));
	}

	@Test
	public void theOwnPhotoOpensThePickerWhoseChoicesUploadOpenOrDeleteIt() throws Exception {
		server.answer("execute", "code", "uids:1,fields", user("Alex Morgan", ""));
		server.answer("execute.wallGetWrap", wall(1, 0, 0, 0, ""));
		ProfileView v = open(1, 0);
		Activity page = (Activity) v.getContext();
		// Tapping the own photo starts ImagePickerActivity, whose three entries the following
		// parts pick as 0, 1 and 2.
		Intent pick = tap(v, R.id.profile_photo);
		assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
		// the gallery's image goes to the uploader as the profile photo
		ImagePickerActivity picker = choose(pick, 0);
		Intent gallery = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The picked file holds real PNG bytes from png(), written to the app's cache directory.
		File file = new File(VKApplication.context.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png());
		}
		Uri image = Uri.fromFile(file);
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
		assertTrue(picker.isFinishing());
		// Draining the application's queue of started services means the next service read after
		// the result is the one that result started.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// the services started before
		}
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploaderService.class.getName(), upload.getComponent().getClassName());
		assertEquals(6, upload.getIntExtra("type", 0));
		assertEquals(image.toString(), upload.getStringExtra("file"));
		// the service uploads it, and the header shows the photo the profile has then
		server.answer("photos.getProfileUploadServer", "{\"upload_url\":\"" + server.file("upload", "{\"server\":1,\"photo\":\"p1\",\"hash\":\"h1\"}".getBytes()) + "\"}");
		server.answer("photos.saveProfilePhoto", "[{\"photo_hash\":\"h1\"}]");
		server.answer("getProfiles", "[{\"uid\":1,\"photo_rec\":\"new.png\",\"photo_medium_rec\":\"new.png\"}]");
		// The service is created and run directly from the captured intent, with start id 1.
		Robolectric.buildService(UploaderService.class, upload).create().startCommand(0, 1);
		// The photo view's tag holds its image URL, which becomes new.png from the getProfiles
		// reply once the upload chain finishes.
		waitFor(() -> "new.png".equals(header(v).findViewById(R.id.profile_photo).getTag()));
		assertEquals("h1", server.last("photos.saveProfilePhoto").params.get("hash"));

		// "open" shows the profile photos in the viewer
		server.answer("photos.get", "[1," + photo(60, 1) + "]");
		picker = choose(pick, 1);
		// Here the picker's own result code is passed on, rather than forcing RESULT_OK.
		shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Intent[] viewer = new Intent[1];
		// The viewer starts only after photos.get answers, so the intent is polled. It is kept in
		// a one-element array because a lambda cannot assign a local variable.
		waitFor(() -> (viewer[0] = shadowOf(page).getNextStartedActivity()) != null);
		assertEquals("PhotoViewerFragment", viewer[0].getStringExtra("class"));
		assertEquals(1, viewer[0].getBundleExtra("args").getParcelableArrayList("list").size());
		assertEquals("-6", server.last("photos.get").params.get("aid"));

		// "delete", once confirmed, shows the photo the profile has now
		server.answer("photos.deleteAvatar", "1");
		server.answer("users.get", "[{\"uid\":1,\"photo_rec\":\"old.png\",\"photo_medium_rec\":\"old.png\"}]");
		picker = choose(pick, 2);
		shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// photos.deleteAvatar is sent only after the confirmation dialog's positive button is
		// pressed. The photo shown afterwards comes from the users.get reply.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "old.png".equals(header(v).findViewById(R.id.profile_photo).getTag()));
		assertEquals(1, server.count("photos.deleteAvatar"));
	}

	static byte[] png() {
		// An 8 by 6 red bitmap compressed to PNG. PNG is lossless, so the quality of 100 has no
		// effect.
		Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Opens the image picker of the intent and taps its entry i. */
	private static ImagePickerActivity choose(Intent pick, int i) {
		// Each call builds a new picker from the same pick intent and insists on exactly three
		// entries before tapping entry i.
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
		ListView items = find(picker.findViewById(android.R.id.content), ListView.class);
		assertEquals(3, items.getAdapter().getCount());
		items.performItemClick(null, i, i);
		return picker;
	}

	@Test
	public void theWallPagesOnAndAPullLoadsItAgain() throws Exception {
		server.answer("execute", "code", "uids:2,fields", user("Sam Reed", ""));
		server.answer("execute.wallGetWrap", wall(2, 25, 100, 20, ""));
		// The unkeyed reply answers the first page. The reply keyed on offset 20 answers the
		// second page, with posts 80 to 76 for a total of 25.
		server.answer("execute.wallGetWrap", "offset", "20", wall(2, 25, 80, 5, ""));
		ProfileView v = open(2, 20);
		// the end of the list fetches the next page, and past the wall's total nothing more
		v.list.setSelection(v.list.getCount() - 1);
		waitFor(() -> v.getCount() == 25);
		assertEquals("20", server.last("execute.wallGetWrap").params.get("offset"));
		// With 25 of the 25 posts loaded, reaching the end again sends nothing, so the wall
		// request count stays at 2.
		v.list.setSelection(v.list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, server.count("execute.wallGetWrap"));

		// a pull at the top loads the header and the first page again
		v.list.setSelection(0);
		int infos = server.count("execute");
		// onRefresh is called directly. The wait needs the count back at 20, which shows the list
		// was replaced rather than appended to, and one more execute call, which shows the header
		// was fetched again.
		v.onRefresh();
		waitFor(() -> v.getCount() == 20 && server.count("execute") == infos + 1);
		assertEquals("0", server.last("execute.wallGetWrap").params.get("offset"));
	}

	@Test
	public void aWallThatFailsShowsTheErrorAndRetryLoadsIt() throws Exception {
		server.answer("execute", "code", "uids:2,fields", user("Sam Reed", ""));
		// The wall request fails with an API error, so the page is opened by hand: open would wait
		// for a loaded wall that never comes.
		server.error("execute.wallGetWrap", 15, "Access denied");
		Bundle args = new Bundle();
		args.putInt("id", 2);
		Navigate.to("ProfileFragment", args, main());
		Activity page = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		ProfileView v = find(page.findViewById(R.id.fragment_wrapper), ProfileView.class);
		View error = find(v, ErrorView.class);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		// The success reply is registered only after the error is showing. The retry then sends a
		// fresh wall request that gets it.
		server.answer("execute.wallGetWrap", wall(2, 1, 4, 1, ""));
		error.findViewById(R.id.error_retry).performClick();
		loaded(v, 1);
	}

	private static Parcelable entry(int owner, int id) throws Exception {
		// Builds the Parcelable that NEW_POST_ADDED carries from a post of that owner and id, with
		// two empty maps and the key names to_id, from_id and id as the last three constructor
		// arguments.
		return new NewsEntry(new JSONObject(post(owner, id, "new")), new HashMap<Integer, String>(), new HashMap<Integer, String>(), "to_id", "from_id", "id");
	}

	@Test
	public void theBroadcastsKeepTheWallCurrent() throws Exception {
		server.answer("execute", "code", "uids:2,fields", user("Sam Reed", ""));
		server.answer("execute.wallGetWrap", wall(2, 2, 12, 2, ""));
		ProfileView v = open(2, 2);
		// a new post joins the wall it was written on only
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.NEW_POST_ADDED").putExtra("entry", entry(5, 14)), PERM);
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.NEW_POST_ADDED").putExtra("entry", entry(2, 13)), PERM);
		shadowOf(Looper.getMainLooper()).idle();
		// Of the two new posts only owner 2's joins this page, so the count goes from 2 to 3
		// rather than 4.
		assertEquals(3, v.getCount());
		// Deleting post 12 of owner 2 removes it from the wall, leaving 2 posts.
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.POST_DELETED").putExtra("owner_id", 2).putExtra("post_id", 12), PERM);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, v.getCount());
		// a changed photo belongs to the own page only
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.USER_PHOTO_CHANGED").putExtra("photo", "new.png"), PERM);
		shadowOf(Looper.getMainLooper()).idle();
		// The tag keeps p.png from the user reply, because this is user 2's page while the session
		// is user 1.
		assertEquals("p.png", header(v).findViewById(R.id.profile_photo).getTag());
	}
}
