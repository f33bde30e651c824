/*
 * Robolectric tests that drive the photo screens end to end against the local API server inherited
 * from ServerTest. Each test scripts replies with server.answer or server.error, builds an
 * activity or service, waits for the UI with waitFor, then checks both the views and the requests
 * recorded through server.last and server.count. Helpers build the JSON replies, open screens
 * through FragmentWrapperActivity or PhotoViewerActivity with a "class" and "args" extra, and
 * replay touch gestures on PhotoView against the main looper's clock. Static state in the app,
 * PhotoViewerFragment.sharedThumb, sharedList and Groups, carries over between tests, so the setup
 * method resets the thumb first.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvitix.androidnmw5.api.PhotoAlbum;
import com.syvitix.androidnmw5.data.Groups;
import com.syvitix.androidnmw5.fragments.PhotoViewerFragment;
import com.syvitix.androidnmw5.stub.ApiServer;
import com.syvitix.androidnmw5.ui.ErrorView;
import com.syvitix.androidnmw5.ui.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Photos: the albums with their owner rules and the photo news, an album's grid, the viewer (its
 * pager, zoom, dismiss, bottom bar and menu, and its paging through each source), and images
 * shared to an album through UploaderService, against the API server stand-in.
 */
public class PhotosTest extends ServerTest {
	/**
	 * The addresses server.file returns for the two served images; photo() puts small as the 'm'
	 * size and, unless told otherwise, full as the 'x' size.
	 */
	private String small, full;

	/**
	 * The two images differ in size and colour, so a test can tell which one a view holds by width
	 * alone: 4 for the thumb, 8 for the full photo.
	 */
	@Before
	public void images() {
		small = server.file("small.png", png(4, 3, Color.BLUE));
		full = server.file("full.png", png(8, 6, Color.RED));
		// The viewer reads this static thumb when it opens, and one test sets it, so it is cleared
		// before every test.
		PhotoViewerFragment.sharedThumb = null;
	}

	/**
	 * Encodes a solid w by h bitmap to PNG bytes; PNG is lossless, so the quality argument of 100
	 * leaves the pixels as they are.
	 */
	static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A photo as photos.get gives it, of owner 1, with a small 'm' and a full 'x' size. */
	private String photo(int pid, int aid, String fullUrl, String text) {
		// Text is pasted between quotes with no escaping, so it must hold no quote or backslash.
		// Example: photo(301, 101, full, "Photo 0") gives pid 301 in album 101, 4x3 small and 8x6
		// full.
		return "{\"pid\":" + pid + ",\"aid\":" + aid + ",\"owner_id\":1,\"user_id\":1,\"created\":1765600000,\"text\":\"" + text
				+ "\",\"sizes\":[{\"type\":\"m\",\"src\":\"" + small + "\",\"width\":4,\"height\":3},{\"type\":\"x\",\"src\":\"" + fullUrl
				+ "\",\"width\":8,\"height\":6}]}";
	}

	/**
	 * Builds a list reply: the total count first, then n photos with pids from to from+n-1.
	 * Example: photos(130, 101, 101, 30) is [130, pid 101 ... pid 130], the second page of a
	 * 130-photo album.
	 */
	private String photos(int total, int aid, int from, int n) {
		StringBuilder b = new StringBuilder("[" + total);
		for (int i = from; i < from + n; i++) {
			b.append(',').append(photo(i, aid, full, "Photo " + i));
		}
		return b.append(']').toString();
	}

	/**
	 * A negative oid makes a group album, as the tests use -5; privacy is always 1, which the edit
	 * test expects to be sent back unchanged.
	 */
	private String album(int aid, int oid, String title, int size) {
		return "{\"aid\":" + aid + ",\"owner_id\":" + oid + ",\"title\":\"" + title + "\",\"description\":\"About " + title
				+ "\",\"created\":1765600000,\"updated\":1765600000,\"size\":" + size + ",\"privacy\":1,\"thumb_src\":\"" + small + "\"}";
	}

	/**
	 * Albums 101 and 102 of owner 1, the same owner that photo() gives its photos, with 3 photos
	 * each.
	 */
	private String twoAlbums() {
		return "[" + album(101, 1, "Lake", 3) + "," + album(102, 1, "Trail", 3) + "]";
	}

	// --- helpers ---

	private static GridView grid(Activity a, int rows) throws Exception {
		// Waits for the exact row count rather than any count, so a grid still holding an earlier,
		// shorter list does not pass. The view is looked up again afterwards because the lambda
		// cannot hand it out.
		waitFor(() -> {
			GridView g = find(a.getWindow().getDecorView(), GridView.class);
			return g != null && g.getAdapter().getCount() == rows;
		});
		return find(a.getWindow().getDecorView(), GridView.class);
	}

	/**
	 * Builds every row through the adapter with no convertView and reads its album_title, so it
	 * only works on grids whose rows carry that id.
	 */
	private static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			out.add(((TextView) a.getView(i, null, grid).findViewById(R.id.album_title)).getText().toString());
		}
		return out;
	}

	/**
	 * A fresh menu is created and prepared on every call, so visibility reflects the screen's
	 * current state; null covers both a missing item and a hidden one.
	 */
	private static android.view.MenuItem menuItem(Activity a, int id) {
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		android.view.MenuItem item = m.findItem(id);
		return item != null && item.isVisible() ? item : null;
	}

	private static void menu(Activity a, int id) throws Exception {
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menuItem(a, id));
		waitFor(() -> true);
	}

	/**
	 * AlertDialog is the parent class of ProgressDialog, so the instanceof filter keeps a loading
	 * spinner from being taken as the awaited dialog. Passing the dialog just handled as after
	 * makes this wait for the next one in a chain, such as the edit form after the actions list.
	 */
	private static AlertDialog dialog(AlertDialog after) throws Exception {
		waitFor(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != after && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Reads each list entry's toString, which for the string items these dialogs show is the text
	 * the user sees.
	 */
	private static List<String> items(AlertDialog d) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			out.add(d.getListView().getAdapter().getItem(i).toString());
		}
		return out;
	}

	private static void pick(AlertDialog d, int item) throws Exception {
		// Clicks with no row view; position and id are both the item index.
		d.getListView().performItemClick(null, item, item);
		waitFor(() -> true);
	}

	private static void idle(int ms) {
		// Moves the main looper's clock forward by ms and runs the tasks that fall due, which is
		// what gives gestures and animations their timing here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The albums screen of owner uid in its own activity. */
	private SherlockFragmentActivity albums(Bundle args) {
		// setup runs create, start and resume; visible attaches the window so views get measured
		// sizes.
		Intent intent = new Intent(VKApplication.context, FragmentWrapperActivity.class).putExtra("class", "PhotoAlbumsListFragment").putExtra("args", args);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().visible().get();
	}

	/**
	 * The tests pass 0 for one's own albums, a negative id for a group and a positive one for
	 * another user.
	 */
	private static Bundle owner(int uid) {
		Bundle b = new Bundle();
		b.putInt("uid", uid);
		return b;
	}

	/**
	 * With select true a tap returns the photo as the activity result instead of opening the
	 * viewer.
	 */
	private SherlockFragmentActivity album(PhotoAlbum album, boolean select) {
		Bundle args = new Bundle();
		args.putParcelable("album", album);
		args.putBoolean("select", select);
		Intent intent = new Intent(VKApplication.context, FragmentWrapperActivity.class).putExtra("class", "PhotoListFragment").putExtra("args", args);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().visible().get();
	}

	/**
	 * Matches album 101 of twoAlbums, so the grid requests aid 101 and owner_id 1.
	 */
	private static PhotoAlbum lake() {
		PhotoAlbum a = new PhotoAlbum();
		a.id = 101;
		a.oid = 1;
		a.title = "Lake";
		a.numPhotos = 3;
		return a;
	}

	/**
	 * Photos with pids 301 upward in album 101. The owner is set after parsing so a test can make
	 * someone else's photo, which changes the viewer's menu; list(3, 2) gives 301, 302 and 303
	 * owned by 2.
	 */
	private ArrayList<Photo> list(int n, int owner) throws Exception {
		ArrayList<Photo> out = new ArrayList<Photo>();
		for (int i = 0; i < n; i++) {
			Photo p = new Photo(new org.json.JSONObject(photo(301 + i, 101, full, "Photo " + i)));
			p.ownerID = p.userID = owner;
			out.add(p);
		}
		return out;
	}

	private PhotoViewerActivity viewer(Bundle args) {
		Intent intent = new Intent(VKApplication.context, PhotoViewerActivity.class).putExtra("class", "PhotoViewerFragment").putExtra("args", args);
		return Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().visible().get();
	}

	/**
	 * Only a list and a position, with no aid, all_uid or feed_entry, so the viewer has nothing to
	 * page into and counts against the list's size.
	 */
	private PhotoViewerActivity viewer(ArrayList<Photo> photos, int pos) {
		Bundle args = new Bundle();
		args.putParcelableArrayList("list", photos);
		args.putInt("position", pos);
		return viewer(args);
	}

	private static PhotoView photoView(Activity a) throws Exception {
		// Waits for a laid-out PhotoView, since drag and doubleTap take their coordinates from its
		// width and height.
		waitFor(() -> find(a.getWindow().getDecorView(), PhotoView.class) != null && find(a.getWindow().getDecorView(), PhotoView.class).getWidth() > 0);
		return find(a.getWindow().getDecorView(), PhotoView.class);
	}

	private static void touch(View v, int action, long down, float x, float y) {
		// Every event of one gesture shares the down time, which is how a receiver ties moves and
		// the up to their down; the event goes back to the pool once dispatched.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drag across the view by dx, dy from its middle, in steps. */
	private static void drag(View v, float dx, float dy) {
		// Down at the middle, ten moves 16 ms apart so the gesture has a finite speed, an up at
		// the end, then 400 ms for settling animations. Example: on a 480-pixel view swipeLeft
		// moves by -288, 28.8 pixels per step.
		long down = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, down, x, y);
		for (int i = 1; i <= 10; i++) {
			idle(16);
			touch(v, MotionEvent.ACTION_MOVE, down, x + dx * i / 10, y + dy * i / 10);
		}
		touch(v, MotionEvent.ACTION_UP, down, x + dx, y + dy);
		idle(400);
	}

	private static void swipeLeft(View v) {
		// Six tenths of the width is the distance the tests take as a page turn; they also use it
		// where a turn must not happen, when zoomed or at the first photo.
		drag(v, -v.getWidth() * 0.6f, 0);
	}

	private static void swipeRight(View v) {
		drag(v, v.getWidth() * 0.6f, 0);
	}

	private static void doubleTap(View v) {
		// Two taps of 30 ms with 60 ms between them, close enough in time to count as one double
		// tap, then 400 ms for the zoom animation.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			touch(v, MotionEvent.ACTION_DOWN, down, x, y);
			idle(30);
			touch(v, MotionEvent.ACTION_UP, down, x, y);
			idle(60);
		}
		idle(400);
	}

	private static CharSequence counter(PhotoViewerActivity a) {
		// The "n of m" counter is read from the subtitle, or from the title when no subtitle is
		// set.
		CharSequence sub = a.getSupportActionBar().getSubtitle();
		return sub != null ? sub : a.getTitle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// --- albums ---

	@Test
	public void photosInTheMenuListTheAlbumsAndAnAlbumOpensItsGrid() throws Exception {
		// The albums screen also asks photos.getUserPhotos; "[0]" is an empty list whose total is
		// 0.
		server.answer("photos.getAlbums", twoAlbums()).answer("photos.getUserPhotos", "[0]");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "PhotoAlbumsListFragment");
		GridView grid = grid(main, 2);

		assertEquals(List.of("Lake", "Trail"), titles(grid));
		assertEquals("3 photos", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_qty)).getText().toString());
		// The album list is requested with system albums included.
		assertEquals("1", server.last("photos.getAlbums").params.get("need_system"));

		// Position 1 is Trail, so the new activity must carry album 102 in its args.
		grid.performItemClick(null, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("PhotoListFragment", open.getStringExtra("class"));
		assertEquals(102, ((PhotoAlbum) open.getBundleExtra("args").getParcelable("album")).id);
	}

	@Test
	public void createMakesTheAlbumAndShowsIt() throws Exception {
		server.answer("photos.getAlbums", twoAlbums()).answer("photos.getUserPhotos", "[0]");
		server.answer("photos.createAlbum", album(103, 1, "Snow", 0));
		SherlockFragmentActivity a = albums(owner(0));
		GridView grid = grid(a, 2);

		menu(a, R.id.create);
		// The first dialog of this screen, so there is no earlier one to skip.
		AlertDialog d = dialog(null);
		((EditText) d.findViewById(R.id.create_album_title)).setText("Snow");
		((EditText) d.findViewById(R.id.create_album_descr)).setText("Winter");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The created album from the createAlbum reply is appended after the loaded ones.
		waitFor(() -> titles(grid).equals(List.of("Lake", "Trail", "Snow")));
		ApiServer.Request r = server.last("photos.createAlbum");
		assertEquals("Snow", r.params.get("title"));
		assertEquals("Winter", r.params.get("description"));
		// With no privacy chosen the form sends 0, and a user's own album carries no gid.
		assertEquals("0", r.params.get("privacy"));
		assertNull(r.params.get("gid"));
	}

	@Test
	public void aLongPressEditsOnesOwnAlbum() throws Exception {
		server.answer("photos.getAlbums", twoAlbums()).answer("photos.getUserPhotos", "[0]").answer("photos.editAlbum", "1");
		SherlockFragmentActivity a = albums(owner(0));
		GridView grid = grid(a, 2);

		// True means the long press was handled, which only happens for albums the user may
		// change.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1));
		AlertDialog actions = dialog(null);
		assertEquals(List.of(a.getString(R.string.edit), a.getString(R.string.delete)), items(actions));
		pick(actions, 0);
		// The actions list stays the latest dialog until the form shows, so it is passed to be
		// skipped.
		AlertDialog edit = dialog(actions);
		assertEquals("Trail", ((EditText) edit.findViewById(R.id.create_album_title)).getText().toString());
		((EditText) edit.findViewById(R.id.create_album_title)).setText("Ridge");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> titles(grid).equals(List.of("Lake", "Ridge")));
		assertEquals("102", server.last("photos.editAlbum").params.get("aid"));
		assertEquals("Ridge", server.last("photos.editAlbum").params.get("title"));
		// The album's own privacy of 1 is sent back as it was.
		assertEquals("1", server.last("photos.editAlbum").params.get("privacy"));
	}

	@Test
	public void aLongPressDeletesOnesOwnAlbum() throws Exception {
		server.answer("photos.getAlbums", twoAlbums()).answer("photos.getUserPhotos", "[0]").answer("photos.deleteAlbum", "1");
		SherlockFragmentActivity a = albums(owner(0));
		GridView grid = grid(a, 2);

		// Position 0 is Lake, whose aid 101 is the one the delete must name.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		AlertDialog actions = dialog(null);
		pick(actions, 1);
		AlertDialog confirm = dialog(actions);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> titles(grid).equals(List.of("Trail")));
		assertEquals("101", server.last("photos.deleteAlbum").params.get("aid"));
		assertNull(server.last("photos.deleteAlbum").params.get("gid"));
	}

	@Test
	public void aGroupsAdminManagesItsAlbumsWithTheGroupsPositiveId() throws Exception {
		// groups.get replies with a count, then group 5 with is_admin set; the list is reloaded
		// and awaited before the screen opens so the admin check already sees the group.
		server.answer("groups.get", "[1,{\"gid\":5,\"name\":\"Club\",\"is_admin\":1,\"is_closed\":0,\"photo\":\"\",\"photo_medium\":\"\"}]");
		server.answer("photos.getAlbums", "[" + album(201, -5, "Meetups", 2) + "]");
		server.answer("photos.createAlbum", album(202, -5, "Races", 0)).answer("photos.editAlbum", "1").answer("photos.deleteAlbum", "1");
		Groups.reload(true);
		waitFor(() -> Groups.isGroupAdmin(5));
		SherlockFragmentActivity a = albums(owner(-5));
		GridView grid = grid(a, 1);
		// The screen opens with owner -5 but asks for the group's albums with the positive id 5.
		assertEquals("5", server.last("photos.getAlbums").params.get("gid"));

		menu(a, R.id.create);
		AlertDialog create = dialog(null);
		// A group album's form hides the privacy choice.
		assertEquals(View.GONE, create.findViewById(R.id.create_album_privacy_wrap).getVisibility());
		((EditText) create.findViewById(R.id.create_album_title)).setText("Races");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("5", server.last("photos.createAlbum").params.get("gid"));

		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		// The create form was the last dialog, so it is the one to skip.
		AlertDialog actions = dialog(create);
		pick(actions, 0);
		AlertDialog edit = dialog(actions);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The title is left unchanged, so the test waits for the request instead of a new title.
		waitFor(() -> server.count("photos.editAlbum") == 1);
		assertEquals("5", server.last("photos.editAlbum").params.get("gid"));

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		// The edit form is now the dialog to skip.
		actions = dialog(edit);
		pick(actions, 1);
		AlertDialog confirm = dialog(actions);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("5", server.last("photos.deleteAlbum").params.get("gid"));
		assertEquals("201", server.last("photos.deleteAlbum").params.get("aid"));
	}

	@Test
	public void othersAlbumsAndSystemAlbumsOfferNoCreateEditOrDelete() throws Exception {
		server.answer("groups.get", "[1,{\"gid\":5,\"name\":\"Club\",\"is_admin\":0,\"is_closed\":0,\"photo\":\"\",\"photo_medium\":\"\"}]");
		server.answer("photos.getAlbums", "[" + album(201, -5, "Meetups", 2) + "]");
		Groups.reload(true);
		// Waits for the groups to be loaded and for admin to be false, so the checks below do not
		// run before the non-admin answer is in place.
		waitFor(() -> server.count("groups.get") == 1 && Groups.isLoaded() && !Groups.isGroupAdmin(5));
		SherlockFragmentActivity group = albums(owner(-5));
		GridView grid = grid(group, 1);
		assertNull(menuItem(group, R.id.create));
		// False: a long press on a group album is refused when the user is no admin.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));

		// another user's albums: not even a long-press listener
		server.answer("photos.getAlbums", "[" + album(301, 2, "Sam's", 2) + "]").answer("photos.getUserPhotos", "[0]");
		SherlockFragmentActivity user = albums(owner(2));
		GridView other = grid(user, 1);
		assertNull(menuItem(user, R.id.create));
		// Another user's grid gets no long-press listener at all.
		assertNull(other.getOnItemLongClickListener());

		// one's own system album
		server.answer("photos.getAlbums", "[" + album(-7, 1, "Wall photos", 2) + "]");
		SherlockFragmentActivity own = albums(owner(0));
		GridView mine = grid(own, 1);
		assertNotNull(menuItem(own, R.id.create));
		assertFalse(mine.getOnItemLongClickListener().onItemLongClick(mine, null, 0, 0));
	}

	@Test
	public void withNewsTheFirstTabShowsThePhotoNews() throws Exception {
		server.answer("photos.getAlbums", twoAlbums()).answer("photos.getUserPhotos", "[0]");
		// An empty news reply, enough for the news tab to load.
		server.answer("newsfeed.get", "{\"items\":[],\"profiles\":[],\"groups\":[],\"new_from\":\"\",\"new_offset\":0}");
		Bundle args = owner(0);
		args.putBoolean("news", true);
		SherlockFragmentActivity a = albums(args);

		waitFor(() -> server.count("newsfeed.get") > 0);
		// With news on, the first tab asks the newsfeed for photo items only, through these
		// filters.
		assertEquals("photo,photo_tag,wall_photo", server.last("newsfeed.get").params.get("filters"));
		assertEquals(2, a.getSupportActionBar().getTabCount());
		// The news tab is selected first and offers no create.
		assertNull(menuItem(a, R.id.create));
		a.getSupportActionBar().setSelectedNavigationItem(1);
		// Switching tabs takes time on the main looper before the albums tab's menu appears.
		idle(500);
		waitFor(() -> menuItem(a, R.id.create) != null);
	}

	// --- an album's photos ---

	@Test
	public void anAlbumShowsItsPhotosAndATapOpensTheViewerThere() throws Exception {
		// A full first page of three photos, pids 301 to 303, total 3.
		server.answer("photos.get", photos(3, 101, 301, 3));
		SherlockFragmentActivity a = album(lake(), false);
		GridView grid = grid(a, 3);
		assertEquals("101", server.last("photos.get").params.get("aid"));
		assertEquals("1", server.last("photos.get").params.get("owner_id"));
		assertEquals("Lake", a.getTitle().toString());

		// The tapped row view is passed so the viewer can get the photo's on-screen bounds,
		// checked below as viewBounds.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("PhotoViewerFragment", open.getStringExtra("class"));
		Bundle args = open.getBundleExtra("args");
		assertEquals(1, args.getInt("position"));
		// aid and total travel in the bundle; the photo list itself goes through the static
		// sharedList, where index 1 is pid 302.
		assertEquals(101, args.getInt("aid"));
		assertEquals(3, args.getInt("total"));
		assertEquals(302, PhotoViewerFragment.sharedList.get(1).id);
		assertNotNull(PhotoViewerFragment.sharedList.get(1).viewBounds);
	}

	@Test
	public void inSelectModeATapReturnsThePhoto() throws Exception {
		server.answer("photos.get", photos(3, 101, 301, 3));
		SherlockFragmentActivity a = album(lake(), true);
		GridView grid = grid(a, 3);

		// Position 2 is pid 303, returned as the result before the activity finishes.
		grid.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(303, ((Photo) shadowOf(a).getResultIntent().getParcelableExtra("photo")).id);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theGridLoadsTheNextPageAtItsEnd() throws Exception {
		// The plain answer serves the first page; the keyed answer serves only a request whose
		// offset parameter is "100".
		server.answer("photos.get", photos(130, 101, 1, 100));
		server.answer("photos.get", "offset", "100", photos(130, 101, 101, 30));
		PhotoAlbum big = lake();
		big.numPhotos = 130;
		SherlockFragmentActivity a = album(big, false);
		GridView grid = grid(a, 100);

		// Selecting the last loaded row reaches the grid's end and triggers the next page.
		grid.setSelection(99);
		waitFor(() -> grid.getAdapter().getCount() == 130);
		assertEquals("100", server.last("photos.get").params.get("offset"));
		// After 130 of 130 photos no third request is made.
		assertEquals(2, server.count("photos.get"));
	}

	@Test
	public void aFailedLoadShowsTheErrorAndRetries() throws Exception {
		// photos.get fails with API error 6, which the screen shows in its ErrorView.
		server.error("photos.get", 6, "Too many requests");
		SherlockFragmentActivity a = album(lake(), false);
		ErrorView error = find(a.getWindow().getDecorView(), ErrorView.class);
		waitFor(() -> error.getVisibility() == View.VISIBLE);

		// The reply is set to succeed before retry is pressed, so the retry fills the grid and
		// hides the error.
		server.answer("photos.get", photos(3, 101, 301, 3));
		error.findViewById(R.id.error_retry).performClick();
		grid(a, 3);
		assertEquals(View.GONE, error.getVisibility());
	}

	// --- the viewer ---

	@Test
	public void theViewerShowsTheThumbUntilThePhotoLoadsAndSwipesBetweenPhotos() throws Exception {
		ArrayList<Photo> photos = list(3, 1);
		String later = server.url() + "files/later.png";
		// The first photo's full size points at a file not served yet, so its load fails.
		photos.get(0).sizes.get(1).url = later;
		Bitmap thumb = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// The viewer shows this thumb while the full photo loads; assertSame below checks the very
		// same bitmap stays.
		PhotoViewerFragment.sharedThumb = thumb;
		PhotoViewerActivity a = viewer(photos, 0);
		PhotoView pv = photoView(a);

		// the image is not there yet: the thumb stays
		waitFor(() -> !pv.isLoading());
		assertSame(thumb, pv.getCurrentBitmap());
		assertEquals("1 of 3", counter(a).toString());

		swipeLeft(pv);
		waitFor(() -> pv.getPosition() == 1);
		assertEquals("2 of 3", counter(a).toString());
		// Width 8 is the full image of photo 302, not its 4-pixel thumb.
		waitFor(() -> pv.getCurrentBitmap() != null && pv.getCurrentBitmap().getWidth() == 8);

		// back, with the image served now: it loads again
		server.file("later.png", png(6, 4, Color.GREEN));
		swipeRight(pv);
		waitFor(() -> pv.getPosition() == 0);
		waitFor(() -> pv.getCurrentBitmap() != null && pv.getCurrentBitmap().getWidth() == 6);

		// no photo before the first one
		swipeRight(pv);
		assertEquals(0, pv.getPosition());
	}

	@Test
	public void aDoubleTapZoomsAndHidesTheDescription() throws Exception {
		PhotoViewerActivity a = viewer(list(3, 1), 0);
		PhotoView pv = photoView(a);
		waitFor(() -> pv.getCurrentBitmap() != null);
		View descr = a.findViewById(R.id.photo_viewer_descr);
		assertEquals(View.VISIBLE, descr.getVisibility());

		doubleTap(pv);
		// A double tap zooms past 2 and hides the description.
		waitFor(() -> pv.getZoom() > 2);
		assertEquals(View.GONE, descr.getVisibility());
		// zoomed in, a drag pans the photo rather than paging
		drag(pv, -pv.getWidth() * 0.6f, 0);
		assertEquals(0, pv.getPosition());

		doubleTap(pv);
		// A second double tap returns to a zoom of 1 and shows the description again.
		waitFor(() -> pv.getZoom() == 1);
		assertEquals(View.VISIBLE, descr.getVisibility());
	}

	@Test
	public void aVerticalSwipeDismissesTheViewer() throws Exception {
		PhotoViewerActivity a = viewer(list(3, 1), 1);
		PhotoView pv = photoView(a);
		// A downward drag of four tenths of the height closes the viewer without changing the
		// page.
		drag(pv, 0, pv.getHeight() * 0.4f);
		waitFor(a::isFinishing);
		assertEquals(1, pv.getPosition());
	}

	@Test
	public void theBottomBarShowsTheInfoAndALikeGoesToThePhotoLiked() throws Exception {
		// photos.getById supplies the counts for the bottom bar: 4 likes, 2 comments, 1 tag.
		server.answer("photos.getById", "[{\"pid\":301,\"likes\":{\"count\":4,\"user_likes\":0},\"comments\":{\"count\":2},\"tags\":{\"count\":1},\"can_comment\":1}]");
		server.answer("likes.add", "{\"likes\":5}");
		ArrayList<Photo> photos = list(3, 1);
		// The description carries mention markup; only the names are shown, as the assertion below
		// checks.
		photos.get(0).descr = "With [id3|Kim] at the [club5|Club]";
		PhotoViewerActivity a = viewer(photos, 0);
		PhotoView pv = photoView(a);
		waitFor(() -> text(a, R.id.photo_viewer_likes_t).equals("4"));
		assertEquals("2", text(a, R.id.photo_viewer_comments_t));
		assertEquals("1", text(a, R.id.photo_viewer_tags_t));
		assertEquals("With Kim at the Club", text(a, R.id.photo_viewer_descr));
		// The photo is named as owner_pid, here owner 1 and pid 301.
		assertEquals("1_301", server.last("photos.getById").params.get("photos"));

		// liked, then on to the next photo before the reply
		PhotoViewerFragment f = (PhotoViewerFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
		a.findViewById(R.id.photo_viewer_likes).performClick();
		// The page moves to photo 1 before the like's reply arrives.
		f.onPositionChanged(1);
		waitFor(() -> server.count("likes.add") == 1);
		ApiServer.Request like = server.last("likes.add");
		assertEquals("photo", like.params.get("type"));
		assertEquals("301", like.params.get("item_id"));
		assertEquals("1", like.params.get("owner_id"));
		Photo first = photoAt(f, 0), second = photoAt(f, 1);
		// The reply's count of 5 and the liked flag land on the photo that was liked, not on the
		// one now shown.
		waitFor(() -> first.nLikes == 5);
		assertTrue(first.isLiked);
		assertFalse(second.isLiked);
		// More time passes to prove no second like is sent.
		idle(200);
		assertEquals(1, server.count("likes.add"));
	}

	@SuppressWarnings("unchecked")
	private static Photo photoAt(PhotoViewerFragment f, int i) {
		// Reads the fragment's private photos list by reflection, so the cast is unchecked.
		return ((ArrayList<Photo>) org.robolectric.util.ReflectionHelpers.getField(f, "photos")).get(i);
	}

	/** How many photos the viewer holds. */
	private static int loaded(PhotoViewerActivity a) {
		// The viewer's own photos list grows as pages load, so its size shows how many it holds.
		Object f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
		return ((ArrayList<?>) org.robolectric.util.ReflectionHelpers.getField(f, "photos")).size();
	}

	@Test
	public void tagsListTheTaggedAndOpenTheirProfile() throws Exception {
		server.answer("photos.getById", "[{\"pid\":301,\"likes\":{\"count\":0},\"tags\":{\"count\":1}}]");
		server.answer("photos.getTags", "[{\"tag_id\":1,\"uid\":3,\"tagged_name\":\"Kim Lane\"}]");
		PhotoViewerActivity a = viewer(list(3, 1), 0);
		waitFor(() -> text(a, R.id.photo_viewer_tags_t).equals("1"));

		// The tags button asks photos.getTags for the current pid and lists the tagged names.
		a.findViewById(R.id.photo_viewer_tags).performClick();
		AlertDialog tags = dialog(null);
		assertEquals(List.of("Kim Lane"), items(tags));
		assertEquals("301", server.last("photos.getTags").params.get("pid"));
		pick(tags, 0);
		// Picking a tag opens the profile of that tag's uid, 3.
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals("ProfileFragment", profile.getStringExtra("class"));
		assertEquals(3, profile.getBundleExtra("args").getInt("id"));
	}

	@Test
	public void commentsOpenThePhotosPost() throws Exception {
		server.answer("photos.getById", "[{\"pid\":301,\"likes\":{\"count\":3,\"user_likes\":1},\"comments\":{\"count\":2},\"can_comment\":1}]");
		ArrayList<Photo> photos = list(3, 1);
		photos.get(0).descr = "With [id3|Kim]";
		PhotoViewerActivity a = viewer(photos, 0);
		waitFor(() -> text(a, R.id.photo_viewer_likes_t).equals("3"));

		// The comments button opens the post view on an entry built from the photo: its pid as
		// post id, its owner, the description without markup, the comment count and the photo as
		// the first attachment.
		a.findViewById(R.id.photo_viewer_comments).performClick();
		Intent post = shadowOf(a).getNextStartedActivity();
		assertEquals("PostViewFragment", post.getStringExtra("class"));
		Bundle args = post.getBundleExtra("args");
		assertTrue(args.getBoolean("photo_viewer"));
		NewsEntry e = args.getParcelable("entry");
		assertEquals(301, e.postID);
		assertEquals(1, e.ownerID);
		assertEquals("With Kim", e.text);
		assertEquals(2, e.numComments);
		assertTrue(e.attachments.get(0) instanceof PhotoAttachment);
	}

	@Test
	public void theMenuOfOnesOwnPhotoDeletesItAndSaysSo() throws Exception {
		server.answer("photos.delete", "1");
		// Position 2 of a list owned by 1 is one's own photo 303, so delete is offered and saving
		// to an album is not.
		PhotoViewerActivity a = viewer(list(3, 1), 2);
		photoView(a);
		assertNull(menuItem(a, R.id.save_to_album));
		List<Intent> removed = new ArrayList<Intent>();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				removed.add(i);
			}
		};
		// Collects the broadcast the delete sends, which carries the photo's pid and album.
		VKApplication.context.registerReceiver(r, new IntentFilter(UploaderService.ACTION_PHOTO_REMOVED));

		menu(a, R.id.delete);
		dialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> removed.size() == 1);
		assertEquals("303", server.last("photos.delete").params.get("pid"));
		assertEquals("1", server.last("photos.delete").params.get("oid"));
		assertEquals(303, removed.get(0).getIntExtra("pid", 0));
		assertEquals(101, removed.get(0).getIntExtra("aid", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void theMenuOfAnothersPhotoSavesCopiesAndSendsIt() throws Exception {
		// photos.copy replies with a new id, 77; the test only checks the request.
		server.answer("photos.copy", "77");
		// Photos of owner 2, so the menu offers saving and copying instead of delete.
		ArrayList<Photo> photos = list(3, 2);
		photos.get(0).accessKey = "k1";
		PhotoViewerActivity a = viewer(photos, 0);
		photoView(a);
		assertNull(menuItem(a, R.id.delete));

		menu(a, R.id.save_to_album);
		waitFor(() -> server.count("photos.copy") == 1);
		assertEquals("301", server.last("photos.copy").params.get("pid"));
		assertEquals("2", server.last("photos.copy").params.get("owner_id"));
		// The photo's access key goes with the copy request.
		assertEquals("k1", server.last("photos.copy").params.get("access_key"));

		menu(a, R.id.copy_link);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied link ends in "photo" plus owner_pid.
		assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith("photo2_301"));

		menu(a, R.id.send_to_friend);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(RepostActivity.class.getName(), send.getComponent().getClassName());
		// Send to friend opens RepostActivity in message mode with a post whose first attachment
		// is the photo.
		assertTrue(send.getBooleanExtra("msg", false));
		NewsEntry e = send.getParcelableExtra("post");
		assertEquals(301, ((PhotoAttachment) e.attachments.get(0)).pid);

		menu(a, R.id.save);
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		// Save hands exactly one request to DownloadManager.
		assertEquals(1, sdm.getRequestCount());
	}

	// --- the viewer's paging ---

	@Test
	public void inAnAlbumTheViewerLoadsMoreNearTheEndAndPagesIntoThem() throws Exception {
		// The page after the three shown: pids 304 and 305, total 5.
		server.answer("photos.get", photos(5, 101, 304, 2));
		Bundle args = new Bundle();
		args.putParcelableArrayList("list", list(3, 1));
		args.putInt("position", 0);
		args.putInt("aid", 101);
		args.putInt("oid", 1);
		args.putInt("total", 5);
		args.putCharSequence("title", "Lake");
		PhotoViewerActivity a = viewer(args);
		PhotoView pv = photoView(a);
		// The counter uses the total of 5, not the three photos held.
		assertEquals("1 of 5", counter(a).toString());
		// At position 0 of three the end is not near yet, so nothing is requested.
		assertEquals(0, server.count("photos.get"));

		swipeLeft(pv);
		waitFor(() -> server.count("photos.get") == 1);
		ApiServer.Request r = server.last("photos.get");
		// Position 1 is near the end, and the next page starts at the count held, 3.
		assertEquals("3", r.params.get("offset"));
		assertEquals("101", r.params.get("aid"));
		assertEquals("1", r.params.get("owner_id"));
		waitFor(() -> loaded(a) == 5);
		swipeLeft(pv);
		swipeLeft(pv);
		swipeLeft(pv);
		waitFor(() -> pv.getPosition() == 4);
		assertEquals("5 of 5", counter(a).toString());
		// All five are held, so paging to the last makes no further request.
		assertEquals(1, server.count("photos.get"));
	}

	@Test
	public void theUsersPhotosPageThroughPhotosGetAll() throws Exception {
		// With all_uid the viewer pages through photos.getAll for that owner.
		server.answer("photos.getAll", photos(4, 0, 304, 1));
		Bundle args = new Bundle();
		args.putParcelableArrayList("list", list(3, 1));
		args.putInt("position", 2);
		args.putInt("all_uid", 1);
		args.putInt("total", 4);
		PhotoViewerActivity a = viewer(args);
		PhotoView pv = photoView(a);
		// Position 2 is the last photo held, so the request goes out as the viewer opens.
		waitFor(() -> server.count("photos.getAll") == 1);
		assertEquals("3", server.last("photos.getAll").params.get("offset"));
		assertEquals("1", server.last("photos.getAll").params.get("owner_id"));
		waitFor(() -> loaded(a) == 4);
		swipeLeft(pv);
		waitFor(() -> pv.getPosition() == 3);
	}

	@Test
	public void photosOfTheUserAndFavesPageThroughTheirOwnRequests() throws Exception {
		server.answer("photos.getUserPhotos", photos(4, 0, 304, 1));
		server.answer("fave.getPhotos", photos(4, 0, 304, 1));
		// aid -9000 pages through photos.getUserPhotos with the owner as uid, and -9001 through
		// fave.getPhotos; neither uses photos.get.
		for (int aid : new int[]{-9000, -9001}) {
			Bundle args = new Bundle();
			args.putParcelableArrayList("list", list(3, 1));
			args.putInt("position", 2);
			args.putInt("aid", aid);
			args.putInt("oid", 1);
			args.putInt("total", 4);
			viewer(args);
		}
		waitFor(() -> server.count("photos.getUserPhotos") == 1 && server.count("fave.getPhotos") == 1);
		assertEquals("1", server.last("photos.getUserPhotos").params.get("uid"));
		assertEquals("3", server.last("photos.getUserPhotos").params.get("offset"));
		assertEquals("3", server.last("fave.getPhotos").params.get("offset"));
		assertEquals(0, server.count("photos.get"));
	}

	@Test
	public void aFeedEntryLoadsAllItsPhotosBehindTheShownOnes() throws Exception {
		// the entry's two photos, and the full list of three with one of them again
		int time = 1765600000;
		// The reply holds total 3 with 305, 302 and 306; 302 is already among the shown 301 and
		// 302, so the viewer ends with four photos, counted "2 of 4" at position 1.
		server.answer("newsfeed.get", "{\"items\":[{\"type\":\"photo\",\"source_id\":1,\"date\":" + time + ",\"photos\":[3,"
				+ photo(305, 0, full, "c") + "," + photo(302, 101, full, "b") + "," + photo(306, 0, full, "d") + "]}],\"profiles\":[],\"groups\":[]}");
		NewsEntry e = new NewsEntry();
		e.type = 6;
		e.postID = 10;
		e.ownerID = 1;
		// The entry's time is the reply's date plus Global.timeDiff.
		e.time_l = time + Global.timeDiff;
		Bundle args = new Bundle();
		args.putParcelableArrayList("list", list(2, 1));
		args.putInt("position", 1);
		args.putParcelable("feed_entry", e);
		PhotoViewerActivity a = viewer(args);
		PhotoView pv = photoView(a);
		// The view being enabled is what the test takes as the entry's photos having arrived.
		waitFor(pv::isEnabled);
		// Only photo items of the entry's owner, source 1, are asked for.
		assertEquals("photo", server.last("newsfeed.get").params.get("filters"));
		assertEquals("1", server.last("newsfeed.get").params.get("source_ids"));
		assertEquals("2 of 4", counter(a).toString());
		swipeLeft(pv);
		swipeLeft(pv);
		waitFor(() -> pv.getPosition() == 3);
		assertEquals("4 of 4", counter(a).toString());
	}

	/** A photo source for PhotoView whose loaders can be held back and report a cancel. */
	private static class Loader implements PhotoView.RunnableFuture<Bitmap> {
		/**
		 * started lets the test wait for run to begin; release lets run finish.
		 */
		final CountDownLatch release = new CountDownLatch(1), started = new CountDownLatch(1);
		/**
		 * volatile because run runs on the view's loading thread while the test and the view read
		 * the flags.
		 */
		volatile boolean cancelled, ran;
		final Bitmap bmp = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

		public void run() {
			started.countDown();
			try {
				// The ten-second limit keeps a loader that is never released from holding a thread
				// for good; an interrupt is ignored and ran is still set.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException x) {
			}
			ran = true;
		}

		public boolean cancel(boolean b) {
			cancelled = true;
			release.countDown();
			return true;
		}

		public Bitmap get() {
			return cancelled ? null : bmp;
		}

		public Bitmap get(long t, TimeUnit u) throws ExecutionException {
			return get();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isDone() {
			return ran;
		}

		public void setProgressCallback(ImageCache.ProgressCallback c) {
		}
	}

	@Test
	public void thePagerLoadsNearbyPhotosCancelsThoseLeftBehindAndFollowsTheCount() throws Exception {
		// Each position maps to the last loader made for it; count is an array so the adapter can
		// read a value the test changes later.
		HashMap<Integer, Loader> loaders = new HashMap<Integer, Loader>();
		int[] count = {3};
		PhotoViewerActivity a = viewer(list(1, 1), 0);
		PhotoView pv = photoView(a);
		List<Integer> positions = new ArrayList<Integer>();
		// Records every page the view moves to, and only moves that happen.
		pv.setNavigationListener(positions::add);
		// Replaces the viewer's adapter: nothing is ever loaded or cached, there are no thumbs,
		// and preloading is on, so every nearby page asks for a loader.
		pv.setAdapter(new PhotoView.PhotoViewerAdapter() {
			public int getCount() {
				return count[0];
			}

			public boolean isPhotoLoaded(int num) {
				return false;
			}

			public PhotoView.RunnableFuture<Bitmap> getPhoto(int num) {
				Loader l = new Loader();
				loaders.put(num, l);
				return l;
			}

			public void requestPhotoDownload(int num) {
			}

			public float getPhotoLoadProgress(int num) {
				return 0;
			}

			public boolean shouldPreload() {
				return true;
			}

			public boolean allowZoom(int num) {
				return true;
			}

			public Bitmap getThumb(int num) {
				return null;
			}

			public boolean isCached(int num) {
				return false;
			}
		});
		pv.setPosition(0);
		// the current photo and the next one are asked for; the current one loads first
		assertEquals(List.of(0, 1), new ArrayList<Integer>(loaders.keySet()));
		// The current photo's loader starts within five seconds.
		assertTrue(loaders.get(0).started.await(5, TimeUnit.SECONDS));
		assertTrue(pv.isLoading());

		swipeLeft(pv);
		swipeLeft(pv);
		assertEquals(List.of(1, 2), positions);
		// photo 0 is two pages behind: its load is stopped, and its page gets no bitmap
		assertTrue(loaders.get(0).cancelled);
		assertFalse(loaders.get(1).cancelled);
		loaders.get(1).release.countDown();
		loaders.get(2).release.countDown();
		// Only after loaders 1 and 2 are released does page 2 show loader 2's bitmap.
		waitFor(() -> pv.getCurrentBitmap() == loaders.get(2).bmp);

		// the end, until the adapter has more
		swipeLeft(pv);
		// With a count of 3, position 2 is the last page.
		assertEquals(2, pv.getPosition());
		count[0] = 4;
		// Raising the count to 4 lets the same swipe reach position 3 and ask for its photo.
		swipeLeft(pv);
		assertEquals(3, pv.getPosition());
		assertEquals(List.of(1, 2, 3), positions);
		assertTrue(loaders.containsKey(3));
		// Releases the last loader so its thread does not wait out the ten seconds.
		loaders.get(3).release.countDown();
	}

	// --- sharing images to an album ---

	private Uri image(String name) throws Exception {
		// Writes an 8x6 PNG into the cache folder and returns its file: URI.
		File f = new File(VKApplication.context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(png(8, 6, Color.RED));
		out.close();
		return Uri.fromFile(f);
	}

	@Test
	public void imagesSharedToTheAppOpenTheAlbumPicker() {
		Intent one = new Intent(Intent.ACTION_SEND).setType("image/png");
		Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg");
		for (Intent i : new Intent[]{one, many}) {
			// Image sends, single or multiple, resolve to SendToAlbumActivity alone; plain text
			// resolves to nothing.
			List<ResolveInfo> r = VKApplication.context.getPackageManager().queryIntentActivities(i, 0);
			assertEquals(1, r.size());
			assertEquals(SendToAlbumActivity.class.getName(), r.get(0).activityInfo.name);
		}
		assertTrue(VKApplication.context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0).isEmpty());
	}

	@Test
	public void oneSharedImageGoesToTheChosenAlbumThroughTheCaptionScreen() throws Exception {
		server.answer("photos.getAlbums", twoAlbums());
		Uri uri = image("one.png");
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
		SendToAlbumActivity a = Robolectric.buildActivity(SendToAlbumActivity.class, share).setup().get();
		AlertDialog albums = dialog(null);
		// The picker lists the albums, then a new album entry last.
		assertEquals(List.of("Lake", "Trail", a.getString(R.string.new_album)), items(albums));

		// Picking Trail opens the caption screen with the image, the album title as info and aid
		// 102.
		pick(albums, 1);
		Intent caption = shadowOf(a).getNextStartedActivity();
		assertEquals(SendSinglePhotoActivity.class.getName(), caption.getComponent().getClassName());
		assertEquals(uri, caption.getParcelableExtra("file"));
		assertEquals("Trail", caption.getStringExtra("info"));
		assertEquals("102", ((HashMap<?, ?>) caption.getSerializableExtra("req_params")).get("aid"));

		SendSinglePhotoActivity s = Robolectric.buildActivity(SendSinglePhotoActivity.class, caption).setup().get();
		find(s.getWindow().getDecorView(), EditText.class).setText("On the ridge");
		RoboMenu m = new RoboMenu(s);
		s.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		// The first item of the caption screen's menu sends the photo.
		s.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.getItem(0));
		Intent upload = shadowOf(s).getNextStartedService();
		assertEquals(UploaderService.class.getName(), upload.getComponent().getClassName());
		// The uploader gets the file as a string, type 1, and the album and caption in its request
		// parameters.
		assertEquals(uri.toString(), upload.getStringExtra("file"));
		assertEquals(1, upload.getIntExtra("type", 0));
		HashMap<?, ?> params = (HashMap<?, ?>) upload.getSerializableExtra("req_params");
		assertEquals("102", params.get("aid"));
		assertEquals("On the ridge", params.get("text"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void severalSharedImagesGoToANewAlbumThroughTheUploader() throws Exception {
		// With no albums, the picker holds only the new album entry.
		server.answer("photos.getAlbums", "[]").answer("photos.createAlbum", album(103, 1, "Uploaded photos", 0));
		ArrayList<Parcelable> uris = new ArrayList<Parcelable>(List.of(image("a.png"), image("b.png")));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		SendToAlbumActivity a = Robolectric.buildActivity(SendToAlbumActivity.class, share).setup().get();
		AlertDialog albums = dialog(null);
		assertEquals(List.of(a.getString(R.string.new_album)), items(albums));

		pick(albums, 0);
		// The album is created by a request first, so the test waits for the service start.
		waitFor(() -> shadowOf(a).peekNextStartedService() != null);
		assertEquals(a.getString(R.string.new_album_title), server.last("photos.createAlbum").params.get("title"));
		Intent upload = shadowOf(a).getNextStartedService();
		assertEquals(UploaderService.class.getName(), upload.getComponent().getClassName());
		// Several images go to the uploader as one files list, into the album of aid 103 from the
		// createAlbum reply.
		assertEquals(uris, upload.getParcelableArrayListExtra("files"));
		assertEquals(1, upload.getIntExtra("type", 0));
		assertEquals("103", ((HashMap<?, ?>) upload.getSerializableExtra("req_params")).get("aid"));
	}

	/** The cache folder's images as content: URIs with their media columns, as the gallery gives them. */
	public static class Gallery extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			// Only the first projected column is looked at: 0 for orientation, otherwise the
			// file's path. The row holds one value, so a query must project exactly one column;
			// MatrixCursor rejects a row of another length.
			c.addRow(new Object[]{"orientation".equals(projection[0]) ? (Object) 0 : new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
			return c;
		}
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return android.os.ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void resizedPhotoThatFailedIsRetriedWithItsOwnCopy() throws Exception {
		// Registers the provider under the authority gallery, which the content URIs below name.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// The upload endpoint replies with server 7, a photos_list and hash h1, which photos.save
		// is then given.
		String uploadServer = "{\"upload_url\":\"" + server.upload("{\"server\":7,\"photos_list\":\"[1]\",\"hash\":\"h1\"}") + "\"}";
		// The keyed answer serves the upload server only for aid 102.
		server.answer("photos.getUploadServer", "aid", "102", uploadServer).answer("photos.save", "[" + photo(310, 101, full, "") + "]");
		// two photos too large to go as they are: the first album's upload server fails at first
		org.robolectric.android.controller.ServiceController<UploaderService> c = Robolectric.buildService(UploaderService.class).create();
		for (int aid = 101; aid <= 102; aid++) {
			try (FileOutputStream out = new FileOutputStream(new File(VKApplication.context.getCacheDir(), aid + ".png"))) {
				out.write(png(1400, 1000, Color.GREEN));
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("aid", "" + aid);
			c.withIntent(new Intent(VKApplication.context, UploaderService.class).putExtra("file", "content://gallery/" + aid + ".png").putExtra("type", 1)
					.putExtra("req_params", params)).startCommand(0, aid);
		}
		// The service clears currentInstance when it is done; by then only album 102's photo has
		// been saved.
		waitFor(() -> UploaderService.currentInstance == null);
		assertEquals(1, server.count("photos.save"));

		// An unkeyed answer now serves the upload server for any album.
		server.answer("photos.getUploadServer", uploadServer);
		// A new service started with the RETRY action sends the failed photo again, giving the
		// second save.
		Robolectric.buildService(UploaderService.class, new Intent(VKApplication.context, UploaderService.class).setAction("RETRY")).create().startCommand(0, 1);
		waitFor(() -> UploaderService.currentInstance == null);
		assertEquals(2, server.count("photos.save"));
	}

	@Test
	public void theUploaderPutsThePhotoInTheAlbumAndTheOpenAlbumShowsIt() throws Exception {
		server.answer("photos.get", photos(3, 101, 301, 3));
		// The upload reply carries server 7, photos_list and hash h1, which must reach photos.save
		// unchanged.
		server.answer("photos.getUploadServer", "{\"upload_url\":\"" + server.upload("{\"server\":7,\"photos_list\":\"[1]\",\"aid\":101,\"hash\":\"h1\"}") + "\"}");
		server.answer("photos.save", "[" + photo(310, 101, full, "") + "]").answer("photos.edit", "1");
		SherlockFragmentActivity open = album(lake(), false);
		GridView grid = grid(open, 3);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("aid", "101");
		params.put("text", "On the ridge");
		Uri file = image("up.png");
		// One 8x6 image for album 101 with a caption, the album now open in a grid.
		Intent intent = new Intent(VKApplication.context, UploaderService.class).putExtra("file", file.toString()).putExtra("type", 1)
				.putExtra("req_params", params).putExtra("info", "Lake");
		Robolectric.buildService(UploaderService.class, intent).create().startCommand(0, 1);

		waitFor(() -> grid.getAdapter().getCount() == 4);
		// The open grid gains the saved photo, pid 310, as its fourth item.
		assertEquals(310, ((Photo) grid.getAdapter().getItem(3)).id);
		assertEquals("101", server.last("photos.getUploadServer").params.get("aid"));
		ApiServer.Upload sent = server.uploads().get(0);
		assertEquals("file1", sent.field);
		// The file goes up in the field file1 byte for byte as it was written.
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(file.getPath()).toPath()), sent.data));
		ApiServer.Request save = server.last("photos.save");
		assertEquals("7", save.params.get("server"));
		assertEquals("[1]", save.params.get("photos_list"));
		assertEquals("h1", save.params.get("hash"));
		// After saving, the caption from the text parameter is set on the new photo through
		// photos.edit.
		waitFor(() -> server.count("photos.edit") == 1);
		assertEquals("310", server.last("photos.edit").params.get("pid"));
		assertEquals("On the ridge", server.last("photos.edit").params.get("caption"));
	}
}
