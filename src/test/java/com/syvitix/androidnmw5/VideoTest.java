/*
 * Exercises the video screens end to end on Robolectric. The @Before method serves a small PNG
 * thumbnail and the sample clip from `server`, and hooks ShadowMediaPlayer so every MediaPlayer
 * the app creates is collected in `players`. String builders (video, mp4, page, three, script)
 * assemble the JSON replies the list methods and execute scripts return. UI helpers locate the
 * grid, read titles, drive options menus and alert dialogs, and scroll. Player tests must register
 * the clip's length with media() before the player sets its data source, and prepared() then
 * stands in for the size report a real decoder would send.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidnmw5.api.VideoFile;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Videos: the list with its albums, search and long-press actions, select mode, adding a video,
 * and the player, against the API server stand-in. MediaPlayer is Robolectric's shadow: the
 * stand-in serves the sample clip, and the test gives the shadow its length.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest extends ServerTest {
	/**
	 * prepared() expects exactly one player in this list, and the external-video test expects none
	 * at all.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * These are the addresses returned by server.file; they are placed into replies and compared
	 * with the player's data source.
	 */
	private String thumb, clip;
	/**
	 * The bytes are kept so the quality test can serve the same clip under a second name.
	 */
	private byte[] clipBytes;

	@Before
	public void files() throws Exception {
		thumb = server.file("t.png", png());
		// The path is relative to the working directory, so the test must run from the project
		// root.
		clipBytes = Files.readAllBytes(Paths.get("stubs/server/sample/clip.mp4"));
		clip = server.file("clip.mp4", clipBytes);
		// The listener is set before any activity is built, so the first player the app creates is
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private static byte[] png() {
		// The class runs in native graphics mode, so compress writes real PNG bytes that the image
		// loader can decode.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A video as every list method gives it (video.get's and the scripts' field names alike). */
	private String video(int vid, int oid, String title, String files) {
		// Every image field points at the same thumbnail. A duration of 125 seconds is shown as
		// 2:05, since 125 = 2 × 60 + 5.
		return "{\"vid\":" + vid + ",\"id\":" + vid + ",\"owner_id\":" + oid + ",\"title\":\"" + title + "\",\"description\":\"About " + title
				+ "\",\"duration\":125,\"image\":\"" + thumb + "\",\"thumb\":\"" + thumb + "\",\"image_medium\":\"" + thumb + "\",\"image_big\":\"" + thumb
				+ "\",\"date\":1765790000,\"views\":3,\"files\":" + files + "}";
	}

	private String mp4() {
		// Only the 240 file is given, and it is reported as quality "0" when play starts.
		return "{\"mp4_240\":\"" + clip + "\"}";
	}

	private String page(int total, int from, int n, int oid) {
		// The array starts with the total, followed by n videos numbered from `from`. For example,
		// page(51, 0, 50, 1) gives the total 51 and vids 0 to 49. Search pages pass a total of 0.
		StringBuilder b = new StringBuilder("[" + total);
		for (int i = from; i < from + n; i++) {
			b.append(',').append(video(i, oid, "Clip " + i, mp4()));
		}
		return b.append(']').toString();
	}

	private String three() {
		// These are three videos, 11 to 13, all owned by uid 1; the list tests treat them as the
		// user's own.
		return "[3," + video(11, 1, "Lake", mp4()) + "," + video(12, 1, "Trail", mp4()) + "," + video(13, 1, "Chess", mp4()) + "]";
	}

	/** A script's reply: the videos and their owners. */
	private String script(String videos) {
		// The owner list holds uid 2, the owner of the videos the search tests return.
		return "{\"v\":" + videos + ",\"u\":[{\"uid\":2,\"first_name\":\"Sam\",\"last_name\":\"Reed\",\"photo_rec\":\"" + thumb + "\",\"photo_medium_rec\":\"" + thumb + "\"}]}";
	}

	/** Search's first page holds the video, the next one nothing. */
	private void searchFinds(String video) {
		// Replies are matched on a substring of the execute script's "code". The second answer
		// targets the page requested at offset 1.
		server.answer("execute", "code", "video.search", script("[1," + video + "]"));
		server.answer("execute", "code", "offset:1,", script("[1]"));
	}

	private static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each item view is built fresh from the adapter with no recycled view, so titles are
			// read for all items, not just the visible ones.
			out.add(((TextView) a.getView(i, null, grid).findViewById(R.id.album_title)).getText().toString());
		}
		return out;
	}

	private MainActivity videosFromMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "VideoListFragment");
		return main;
	}

	/**
	 * This waits until a grid exists and holds exactly `rows` items. A grid with a different count
	 * keeps the wait going.
	 */
	private static GridView grid(Activity a, int rows) throws Exception {
		waitFor(() -> {
			GridView g = find(a.getWindow().getDecorView(), GridView.class);
			return g != null && g.getAdapter().getCount() == rows;
		});
		return find(a.getWindow().getDecorView(), GridView.class);
	}

	private static Object fragment(SherlockFragmentActivity a) {
		// The fragment is returned as Object because its fields are only read by reflection.
		return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** The screen's options menu item with that title, as the bar shows it, or null. */
	private static android.view.MenuItem menuItem(Activity a, int title) {
		// A fresh menu is created and prepared on each call, so it reflects the screen's current
		// state. Items are matched by their resolved title text.
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		for (int i = 0; i < m.size(); i++) {
			if (a.getString(title).equals(m.getItem(i).getTitle().toString())) {
				return m.getItem(i);
			}
		}
		return null;
	}

	/** Picks the menu item, as a tap on it does. */
	private static void menu(Activity a, int title) throws Exception {
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menuItem(a, title));
		waitFor(() -> true);
	}

	private static AlertDialog dialog() throws Exception {
		// This returns the latest shown dialog. When an earlier one is still the latest and
		// showing, use next() instead.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog d) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			// Items are compared as their toString text, which matches the string resources the
			// tests expect.
			out.add(d.getListView().getAdapter().getItem(i).toString());
		}
		return out;
	}

	private static void pick(AlertDialog d, int item) throws Exception {
		// The click passes no view, with the position also used as the id.
		d.getListView().performItemClick(null, item, item);
		waitFor(() -> true);
	}

	// --- the list ---

	@Test
	public void videosInTheMenuListTheUsersVideosAndATapOpensTheVideosPost() throws Exception {
		server.answer("video.get", three());
		MainActivity main = videosFromMenu();
		GridView grid = grid(main, 3);

		assertEquals(List.of("Lake", "Trail", "Chess"), titles(grid));
		assertEquals("1", server.last("video.get").params.get("uid"));
		assertEquals("2:05", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_qty)).getText().toString());
		waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0).findViewById(R.id.album_thumb)).getDrawable() != null);

		// Position 1 is "Trail", vid 12. The post entry carries type 2, the vid as postID, the
		// owner 1 and the description as its text.
		grid.performItemClick(null, 1, 1);
		Intent post = shadowOf(main).getNextStartedActivity();
		assertEquals("PostViewFragment", post.getStringExtra("class"));
		NewsEntry e = post.getBundleExtra("args").getParcelable("entry");
		assertEquals(2, e.type);
		assertEquals(12, e.postID);
		assertEquals(1, e.ownerID);
		assertEquals("About Trail", e.text);
		assertTrue(e.attachments.get(0) instanceof VideoAttachment);

		// the post view shows the video's tile, and a tap plays it
		Activity postView = Robolectric.buildActivity(FragmentWrapperActivity.class, post).setup().visible().get();
		VideoAttachView tile = find(postView.getWindow().getDecorView(), VideoAttachView.class);
		// The tile must be laid out before a click reaches it.
		waitFor(() -> tile.getWidth() > 0 && tile.getHeight() > 0);
		assertEquals("About Trail", ((TextView) find(postView.getWindow().getDecorView(), NewsItemView.class).findViewById(R.id.post_view)).getText().toString());
		tile.performClick();
		Intent play = shadowOf(postView).getNextStartedActivity();
		assertEquals(NewVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(12, ((VideoFile) play.getParcelableExtra("file")).vid);
	}

	@Test
	public void theSpinnerPicksAnAlbumOrTheVideosWithTheUser() throws Exception {
		// answer returns the server, so replies chain. The album reply is a count followed by
		// album 5, and the next answer matches only requests with aid 5.
		server.answer("video.get", three()).answer("video.getAlbums", "[1,{\"album_id\":5,\"title\":\"Summer\"}]");
		server.answer("video.get", "aid", "5", "[1," + video(21, 1, "Beach", mp4()) + "]");
		server.answer("execute", "code", "video.getUserVideos", script("[1," + video(31, 2, "With Sam", mp4()) + "]"));
		MainActivity main = videosFromMenu();
		GridView grid = grid(main, 3);
		assertNotNull(menuItem(main, R.string.add));

		// the title, the videos with me, then the albums
		waitFor(() -> main.getSupportActionBar().getNavigationItemCount() == 3);
		// Index 2 is the first album, after the title and "with the user" entries.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		waitFor(() -> titles(grid).equals(List.of("Beach")));
		assertEquals("5", server.last("video.get").params.get("aid"));

		main.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> titles(grid).equals(List.of("With Sam")));
		// The "with the user" list is an execute script for uid 1, and it offers no add item.
		assertTrue(server.last("execute").params.get("code").contains("uid:1,"));
		assertNull(menuItem(main, R.string.add));

		main.getSupportActionBar().setSelectedNavigationItem(0);
		waitFor(() -> titles(grid).size() == 3);
		// Going back to the title item reloads with aid "0", and the add item returns.
		assertEquals("0", server.last("video.get").params.get("aid"));
		assertNotNull(menuItem(main, R.string.add));
	}

	@Test
	public void searchFindsVideosWithTheFiltersAHitPlaysAndClosingShowsTheListAgain() throws Exception {
		server.answer("video.get", three());
		searchFinds(video(31, 2, "Lake swim", mp4()));
		MainActivity main = videosFromMenu();
		GridView grid = grid(main, 3);
		SearchView search = openSearch(main);
		// The filter bar is read by reflection; its first two children are the spinners.
		LinearLayout filters = ReflectionHelpers.getField(fragment(main), "filterBar");

		search.setQuery("lake", true);
		waitFor(() -> titles(grid).equals(List.of("Lake swim")));
		// The first search asks for 20 results from offset 0, with the query quoted.
		assertTrue(searchCodes().get(0).contains("q:\"lake\",offset:0,count:20})"));

		// HD only, then long ones
		((Spinner) filters.getChildAt(0)).setSelection(1);
		waitFor(() -> server.last("execute").params.get("code").contains(",hd:1"));
		((Spinner) filters.getChildAt(1)).setSelection(2);
		// The length filter is added after hd:1, so the earlier choice is kept.
		waitFor(() -> server.last("execute").params.get("code").contains(",hd:1,filters:\"long\""));
		waitFor(() -> titles(grid).equals(List.of("Lake swim")));

		grid.performItemClick(null, 0, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(NewVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(31, ((VideoFile) play.getParcelableExtra("file")).vid);

		search.setQuery("", false);
		search.setIconified(true);
		waitFor(() -> titles(grid).equals(List.of("Lake", "Trail", "Chess")));
		// Closing the search hides the filter bar again.
		assertEquals(View.GONE, filters.getVisibility());
		// shown again as it was loaded, with no request
		scrollUpAndDown(grid);
		assertEquals(1, server.count("video.get"));
	}

	@Test
	public void clearingTheQueryWhileItsSearchRunsShowsTheListWithoutItsHits() throws Exception {
		server.answer("video.get", three());
		searchFinds(video(31, 2, "Lake swim", mp4()));
		MainActivity main = videosFromMenu();
		GridView grid = grid(main, 3);
		VideoListView v = find(main.getWindow().getDecorView(), VideoListView.class);
		// The query goes straight to the view's editor callback. The loop then polls the recorded
		// requests from the test thread until the search is sent, so the query is cleared while
		// that search is still running.
		EditText box = new EditText(main);
		box.setText("lake");
		v.onEditorAction(box, 0, null);
		while (searches() == 0) {
			Thread.sleep(5);
		}
		box.setText("");
		v.onEditorAction(box, 0, null);
		// The sleep lets the late reply arrive, and idling the looper runs whatever UI work it
		// posted. The three list titles must still be the ones shown.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Lake", "Trail", "Chess"), titles(grid));
	}

	@Test
	public void aLongPressDeletesOnesOwnVideoAndAddsAnothers() throws Exception {
		server.answer("video.get", three()).answer("video.delete", "1").answer("video.add", "1");
		searchFinds(video(31, 2, "Lake swim", mp4()));
		MainActivity main = videosFromMenu();
		GridView grid = grid(main, 3);

		// Position 1 is vid 12 of owner 1, so the actions offer delete. The confirm dialog's
		// positive button sends video.delete with that owner and vid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		AlertDialog actions = dialog();
		assertEquals(List.of(main.getString(R.string.comments), main.getString(R.string.delete)), items(actions));
		pick(actions, 1);
		AlertDialog confirm = next(actions);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> titles(grid).equals(List.of("Lake", "Chess")));
		assertEquals("1", server.last("video.delete").params.get("oid"));
		assertEquals("12", server.last("video.delete").params.get("vid"));

		// another's video, found by search
		SearchView search = openSearch(main);
		search.setQuery("lake", true);
		waitFor(() -> titles(grid).equals(List.of("Lake swim")));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		// The confirm dialog is still the latest dialog, so next() waits past it. A video of owner
		// 2 offers add in place of delete.
		actions = next(confirm);
		assertEquals(List.of(main.getString(R.string.comments), main.getString(R.string.add)), items(actions));
		pick(actions, 1);
		waitFor(() -> server.count("video.add") == 1);
		assertEquals("2", server.last("video.add").params.get("oid"));
		assertEquals("31", server.last("video.add").params.get("vid"));
		// The toast quotes the added video's title.
		waitFor(() -> "\"Lake swim\" added to your videos".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	@Config(qualifiers = "w160dp-h400dp-mdpi")
	public void inSelectModeATapReturnsTheVideo() throws Exception {
		// the favourites, on a screen narrower than half a column
		server.answer("execute", "code", "fave.getVideos", script(three()));
		// The intent asks for list type 2 in select mode; on a 160dp-wide screen the grid falls to
		// one column.
		Intent intent = new Intent(VKApplication.context, VideoListActivity.class).putExtra("type", 2).putExtra("select", true);
		Activity a = Robolectric.buildActivity(VideoListActivity.class, intent).setup().visible().get();
		GridView grid = grid(a, 3);
		waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).getHeight() > 0);
		assertEquals(1, grid.getNumColumns());

		grid.performItemClick(null, 2, 2);
		// Tapping position 2 returns vid 13 under "video" with RESULT_OK, and the activity
		// finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(13, ((VideoFile) shadowOf(a).getResultIntent().getParcelableExtra("video")).vid);
		assertTrue(a.isFinishing());
	}

	@Test
	public void addPicksAVideoAndSendActivityHandsItToTheUploader() throws Exception {
		server.answer("video.get", three());
		MainActivity main = videosFromMenu();
		grid(main, 3);
		menu(main, R.string.add);
		AlertDialog d = dialog();
		assertEquals(List.of(main.getString(R.string.add_video_new), main.getString(R.string.add_video_existing)), items(d));
		pick(d, 1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("video/*", pick.getType());
		// Copying the clip to a temp file gives a real file URI that the uploader can read.
		java.io.File clip = java.io.File.createTempFile("clip", ".mp4");
		Files.write(clip.toPath(), Files.readAllBytes(Paths.get("stubs/server/sample/clip.mp4")));
		Uri picked = Uri.fromFile(clip);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(picked, send.getParcelableExtra(Intent.EXTRA_STREAM));

		SendActivity s = Robolectric.buildActivity(SendActivity.class, send).setup().visible().get();
		// The name is the first EditText in the content view, and the description field is the
		// second child of the same parent.
		EditText name = find(s.findViewById(android.R.id.content), EditText.class);
		name.setText("Lake day");
		((EditText) ((LinearLayout) name.getParent()).getChildAt(1)).setText("Warm water");
		menu(s, R.string.send);
		// The flow reaches UploaderService with type 2, the picked URI as a string, and the form
		// fields in the req_params map.
		Intent upload = service("com.syvitix.androidnmw5.UploaderService");
		assertEquals(2, upload.getIntExtra("type", -1));
		assertEquals(picked.toString(), upload.getStringExtra("file"));
		HashMap<?, ?> params = (HashMap<?, ?>) upload.getSerializableExtra("req_params");
		assertEquals("Lake day", params.get("name"));
		assertEquals("Warm water", params.get("description"));
		assertTrue(s.isFinishing());

		// the uploader saves the video and sends its file to the upload address it gets
		server.answer("video.save", "{\"upload_url\":\"" + server.upload("{\"video_id\":31}") + "\",\"vid\":31}");
		Robolectric.buildService(UploaderService.class, upload).create().startCommand(0, 1);
		waitFor(() -> server.uploads().size() == 1);
		assertEquals("Lake day", server.last("video.save").params.get("name"));
		assertEquals("video_file", server.uploads().get(0).field);
		// The uploaded byte count must equal the temp file's length.
		assertEquals(clip.length(), server.uploads().get(0).data.length);
	}

	// --- the player ---

	private void media(String url, int ms) {
		// ShadowMediaPlayer can only prepare a source whose length was registered, so this must
		// run before the player sets that address.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	private static VideoFile file(int vid, int seconds) {
		// The file starts with no addresses; each test sets the fields it needs.
		VideoFile f = new VideoFile();
		f.oid = 1;
		f.vid = vid;
		f.title = "Lake";
		f.duration = seconds;
		return f;
	}

	private static ActivityController<NewVideoPlayerActivity> player(VideoFile f) {
		// The cast makes putExtra store the file as a Parcelable, matching how the player's "file"
		// extra is read back.
		Intent intent = new Intent(VKApplication.context, NewVideoPlayerActivity.class).putExtra("file", (Parcelable) f);
		return Robolectric.buildActivity(NewVideoPlayerActivity.class, intent).setup().visible();
	}

	/** Waits for the player to be prepared, and gives the size the platform finds in the stream. */
	private MediaPlayer prepared() throws Exception {
		// The player must be the only one created and already prepared. Its size listener is then
		// called by hand with 640 × 360.
		waitFor(() -> players.size() == 1 && shadowOf(players.get(0)).isPrepared());
		MediaPlayer p = players.get(0);
		MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(p, "mOnVideoSizeChangedListener");
		l.onVideoSizeChanged(p, 640, 360);
		return p;
	}

	private static String source(MediaPlayer p) {
		// The address is read from the private "dataSource" field of the shadow's DataSource.
		return ReflectionHelpers.getField(shadowOf(p).getDataSource(), "dataSource");
	}

	@Test
	public void thePlayerGetsTheAddressPlaysReportsItStartedAndPausesTheMusicMeanwhile() throws Exception {
		// The file has no address and a duration of 0. The player asks video.get for "1_11", then
		// plays that reply's 240 address and shows its 125 seconds as 2:05.
		media(clip, 10000);
		server.answer("video.get", "videos", "1_11", "[1," + video(11, 1, "Lake", mp4()) + "]");
		// likes and comments: a reply that does not parse
		server.answer("execute", "code", "likes.getList", "{}");
		// The receiver is registered before the player exists, so the broadcast sent when playback
		// starts is caught.
		List<Intent> control = received("com.syvitix.androidnmw5.PLAYER_CONTROL");
		ActivityController<NewVideoPlayerActivity> c = player(file(11, 0));
		NewVideoPlayerActivity a = c.get();
		MediaPlayer p = prepared();
		assertEquals(clip, source(p));
		waitFor(() -> server.count("video.playStarted") == 1);
		assertTrue(p.isPlaying());
		assertEquals("11", server.last("video.playStarted").params.get("video_id"));
		assertEquals("0", server.last("video.playStarted").params.get("quality"));
		assertNotNull(find(a.findViewById(R.id.video_root), TextureView.class));
		assertEquals(View.GONE, a.findViewById(R.id.video_progress_wrap).getVisibility());
		assertEquals("2:05", ((TextView) a.findViewById(R.id.video_time2)).getText().toString());
		// Likes and comments are fetched for item 11 of owner 1. The reply does not parse, yet
		// playback goes on.
		waitFor(() -> server.count("execute") == 1);
		assertTrue(server.last("execute").params.get("code").contains("item_id:11,owner_id:1"));
		assertEquals(1, control.size());
		assertEquals(7, control.get(0).getIntExtra("action", 0));

		c.pause().stop().destroy();
		waitFor(() -> control.size() == 2);
		assertEquals(8, control.get(1).getIntExtra("action", 0));
		// the exit is for the player's own process: this one goes on
		Thread.sleep(400);
	}

	@Test
	public void theControlsPauseSeekShowTimeAndBufferingAndTheEndMenuReplays() throws Exception {
		media(clip, 4000);
		// A 4-second file with only a 480 address is reported as quality "2" when the replay
		// starts.
		VideoFile f = file(11, 4);
		f.url480 = clip;
		NewVideoPlayerActivity a = player(f).get();
		MediaPlayer p = prepared();
		waitFor(() -> p.isPlaying());
		View button = a.findViewById(R.id.video_btn);
		button.performClick();
		assertFalse(p.isPlaying());
		button.performClick();
		assertTrue(p.isPlaying());
		waitFor(() -> "0:01".equals(((TextView) a.findViewById(R.id.video_time1)).getText().toString()));

		SeekBar bar = (SeekBar) a.findViewById(R.id.video_seekbar);
		// Seek bar progress is in seconds, so 2 seeks to 2000 ms once tracking stops.
		a.onStartTrackingTouch(bar);
		bar.setProgress(2);
		a.onStopTrackingTouch(bar);
		waitFor(() -> p.getCurrentPosition() >= 2000);

		// Buffering start shows the progress view, and buffering end hides it again.
		shadowOf(p).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		waitFor(() -> a.findViewById(R.id.video_progress_wrap).getVisibility() == View.VISIBLE);
		shadowOf(p).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		waitFor(() -> a.findViewById(R.id.video_progress_wrap).getVisibility() == View.GONE);

		// half of it watched, then the end
		waitFor(() -> server.count("video.incViewCounter") == 1);
		waitFor(() -> a.findViewById(R.id.vbtn_replay) != null);
		a.findViewById(R.id.vbtn_replay).performClick();
		waitFor(() -> server.count("video.playStarted") == 2);
		assertEquals("2", server.last("video.playStarted").params.get("quality"));
		assertTrue(p.isPlaying());
		// Once replay starts, the replay button is removed from the end menu.
		assertNull(a.findViewById(R.id.vbtn_replay));
	}

	@Test
	public void anExternalVideoOpensInAnotherApp() throws Exception {
		VideoFile f = file(11, 60);
		f.urlExternal = "http://www.youtube.com/watch?v=abc";
		NewVideoPlayerActivity a = player(f).get();
		// An external address is opened through another app with startActivityForResult. A
		// cancelled result finishes the player without ever creating a MediaPlayer.
		Intent view = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(f.urlExternal, view.getDataString());
		shadowOf(a).receiveResult(view, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		assertTrue(players.isEmpty());
	}

	@Test
	public void theQualityDialogOffersOnlyTheQualitiesTheFileHas() throws Exception {
		// The HD address serves the same bytes, and both addresses get a registered length.
		String hd = server.file("clip720.mp4", clipBytes);
		media(clip, 10000);
		media(hd, 10000);
		// the surface the preference asks for
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putBoolean("forceVideoSurface", true).commit();
		VideoFile f = file(11, 10);
		f.url360 = clip;
		f.url720 = hd;
		NewVideoPlayerActivity a = player(f).get();
		AlertDialog d = dialog();
		// Only the 360 and 720 addresses are set, so the dialog lists just those two. Picking 720
		// plays the HD address, reported as quality "3".
		assertEquals(List.of("360", "720 (HD)"), items(d));
		pick(d, 1);
		MediaPlayer p = prepared();
		assertEquals(hd, source(p));
		waitFor(() -> server.count("video.playStarted") == 1);
		assertEquals("3", server.last("video.playStarted").params.get("quality"));
		assertNotNull(find(a.findViewById(R.id.video_root), SurfaceView.class));
		assertNull(find(a.findViewById(R.id.video_root), TextureView.class));
	}

	// --- paging ---

	@Test
	public void listPagesLoadAtTheEndUpToTheTotalAndSearchPagesUntilOneIsEmpty() throws Exception {
		// The first page holds 50 of 51 videos; the answer for offset 50 holds the last one.
		server.answer("video.get", page(51, 0, 50, 1));
		server.answer("video.get", "offset", "50", page(51, 50, 1, 1));
		MainActivity main = videosFromMenu();
		GridView grid = grid(main, 50);
		assertEquals(1, server.count("video.get"));
		grid.setSelection(49);
		waitFor(() -> grid.getAdapter().getCount() == 51);
		assertEquals("50", server.last("video.get").params.get("offset"));
		// With 51 of 51 shown, scrolling to the end again sends no request.
		scrollUpAndDown(grid);
		assertEquals(2, server.count("video.get"));

		// search has no total: its pages of 20 go on until one comes back empty
		server.answer("execute", "code", "video.search", script(page(0, 100, 20, 2)));
		// The search pages return 20, then 1, then an empty page at offset 21, after which no
		// further search is sent.
		server.answer("execute", "code", "offset:20,", script(page(0, 120, 1, 2)));
		server.answer("execute", "code", "offset:21,", script("[0]"));
		SearchView search = openSearch(main);
		search.setQuery("clip", true);
		waitFor(() -> grid.getAdapter().getCount() == 20);
		scrollUpAndDown(grid);
		waitFor(() -> grid.getAdapter().getCount() == 21);
		assertTrue(searchCodes().get(1).contains("offset:20,count:20"));
		scrollUpAndDown(grid);
		waitFor(() -> searches() == 3);
		assertTrue(searchCodes().get(2).contains("offset:21,count:20"));
		scrollUpAndDown(grid);
		assertEquals(21, grid.getAdapter().getCount());
		assertEquals(3, searches());
	}

	/** Opens the search box: the filters show above the list. */
	private static SearchView openSearch(MainActivity main) throws Exception {
		// searchView and filterBar are private fields of the fragment. A filter bar with a height
		// means the box is open and laid out.
		SearchView search = ReflectionHelpers.getField(fragment(main), "searchView");
		search.setIconified(false);
		LinearLayout filters = ReflectionHelpers.getField(fragment(main), "filterBar");
		waitFor(() -> filters.getHeight() > 0);
		return search;
	}

	private static void scrollUpAndDown(GridView grid) throws Exception {
		// This scrolls to the top and then to the last item, waiting after each step, so the list
		// sees the end reached again.
		grid.setSelection(0);
		waitFor(() -> grid.getFirstVisiblePosition() == 0);
		int last = grid.getAdapter().getCount() - 1;
		grid.setSelection(last);
		waitFor(() -> grid.getLastVisiblePosition() == last);
	}

	private int searches() {
		return searchCodes().size();
	}

	/** The scripts of the searches sent, in order. */
	private List<String> searchCodes() {
		List<String> out = new ArrayList<String>();
		// Only execute requests whose code contains video.search are kept, in the order they were
		// sent; String.valueOf covers requests without code.
		for (com.syvitix.androidnmw5.stub.ApiServer.Request r : server.requests()) {
			if (String.valueOf(r.params.get("code")).contains("video.search")) {
				out.add(r.params.get("code"));
			}
		}
		return out;
	}

	private static AlertDialog next(AlertDialog prev) throws Exception {
		// This waits for a shown dialog other than prev, so a dialog opened after prev is returned
		// rather than prev itself.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prev && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<Intent> received(String action) {
		final List<Intent> got = new ArrayList<Intent>();
		// The receiver stores every matching broadcast sent to the application context, and the
		// caller reads the returned list as it grows.
		VKApplication.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	private static Intent service(String name) {
		Intent i;
		// This consumes the queue of started services. Services before the match are dropped, and
		// an AssertionError is thrown if there is no match.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (name.equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + name);
	}
}
