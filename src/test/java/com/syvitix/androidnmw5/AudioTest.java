/*
 * Drives the music feature end to end under Robolectric. Tests build track files with a real ID3
 * tag and publish them on the test server. They then start AudioPlayerService with the intents
 * from playList and action, or open the list and player screens through FragmentWrapperActivity.
 * The shadow's create listener collects every MediaPlayer in players, so last() is the current one
 * and playing() waits for it to start. Each test starts the proxy first; teardown takes down the
 * screens, the service and the cache downloads, and the proxy's port is closed once the class is
 * done.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidnmw5.cache.AlbumArtRetriever;
import com.syvitix.androidnmw5.cache.AudioCache;
import com.syvitix.androidnmw5.cache.ID3Parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Music: the list, the player service with its caching proxy, the player screen, the widgets and
 * the media keys, against the API server stand-in. MediaPlayer is Robolectric's shadow, which
 * reads nothing: where the real player would read from the proxy, the test reads its address.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest extends ServerTest {
	/**
	 * The proxy's fixed address; a player's source is this followed by the encoded track details,
	 * as proxyAddress builds them.
	 */
	private static final String PROXY = "http://127.0.0.1:48329/";
	/**
	 * Every player the shadow creates, oldest first.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Null until the first start; kept so that later start calls send further commands to the same
	 * service.
	 */
	private ServiceController<AudioPlayerService> service;
	/**
	 * Every screen opened, so teardown can take each one down.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUpDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 400 MB free: enough to keep what is played
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Every source reads as a 180000 ms track, 3:00, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Registered before any service runs, so no player is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		proxy();
	}

	@After
	public void tearDownDevice() throws Exception {
		// Every screen goes through pause, stop and destroy before the service is destroyed.
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		// Undoes the lower limit set in pastTheLimitTheLeastRecentlyPlayedTrackGoes; the field is
		// static, so the limit would otherwise carry into later tests.
		AudioCache.maxSize = 500L * 1024 * 1024;
		// the cache's threads finish here, before Robolectric resets the device's folders
		waitFor(() -> {
			// Under the class lock, reads downloads, a static map of the cache's jobs, through
			// reflection; every job must report isDone.
			synchronized (AudioCache.class) {
				for (Object d : ReflectionHelpers.<java.util.Map<String, ?>>getStaticField(AudioCache.class, "downloads").values()) {
					if (!(boolean) ReflectionHelpers.callInstanceMethod(d, "isDone")) {
						return false;
					}
				}
				return true;
			}
		});
		CountDownLatch covers = new CountDownLatch(1);
		// One more cover request, for ids 0 and 0, with an answer of either kind counting. The
		// wait lasts at most ten seconds, and its outcome is not checked.
		AlbumArtRetriever.getCoverImage(0, 0, 1, new AlbumArtRetriever.ImageLoadCallback() {
			public void onImageLoaded(Bitmap bmp, int oid, int aid) {
				covers.countDown();
			}
			public void notAvailable(int oid, int aid) {
				covers.countDown();
			}
		});
		covers.await(10, java.util.concurrent.TimeUnit.SECONDS);
	}

	// --- data ---

	/** An ID3v2 frame; version 4 gives its size syncsafe (7 bits a byte), version 3 plain. */
	private static byte[] frame(int version, String id, byte[] body) {
		// Layout: four ASCII id bytes, four size bytes, two zero flag bytes, then the body.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
		int n = body.length;
		// For version 3, the size is big-endian with all 8 bits of each byte used.
		out.writeBytes(version == 4 ? syncsafe(n) : new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.writeBytes(new byte[2]);
		out.writeBytes(body);
		return out.toByteArray();
	}

	private static byte[] syncsafe(int n) {
		// Example: 200 becomes 0, 0, 1, 72, since 200 = 1 * 128 + 72, whereas the plain form would
		// be 0, 0, 0, 200.
		return new byte[]{(byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f)};
	}

	/** A text frame in encoding 0 (a single-byte charset). */
	private static byte[] text(int version, String id, String s) {
		// body[0] stays 0, the encoding byte, and the text follows without a terminator.
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = new byte[b.length + 1];
		System.arraycopy(b, 0, body, 1, b.length);
		return frame(version, id, body);
	}

	private static byte[] picture(int version, byte[] image) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Encoding byte 0, then the MIME type and its zero terminator.
		body.write(0);
		body.writeBytes("image/png".getBytes(StandardCharsets.US_ASCII));
		body.write(0);
		body.write(3); // front cover
		body.write(0); // no description
		body.writeBytes(image);
		return frame(version, "APIC", body.toByteArray());
	}

	/** An ID3v2 tag of the frames, with some padding after them. */
	private static byte[] tag(int version, byte[]... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			body.writeBytes(f);
		}
		// Sixteen zero bytes of padding after the frames, counted in the tag size.
		body.writeBytes(new byte[16]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is "ID3", the major version, a zero revision and zero flags, then the
		// syncsafe size of everything after the header.
		out.writeBytes(new byte[]{'I', 'D', '3', (byte) version, 0, 0});
		out.writeBytes(syncsafe(body.size()));
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	/** A small PNG of one colour. */
	private static byte[] png(int colour) {
		// 40 by 40, so that a pixel in the middle such as (20, 20) can be checked after decoding.
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A track file: an ID3v2.3 tag with artist, title and a cover, then n bytes of frames. */
	private static byte[] track(String artist, String title, int n) {
		// Every track carries the same cover colour, which the player screen test looks for.
		byte[] tag = tag(3, text(3, "TPE1", artist), text(3, "TIT2", title), picture(3, png(0xff3366cc)));
		byte[] data = new byte[tag.length + n];
		System.arraycopy(tag, 0, data, 0, tag.length);
		for (int i = tag.length; i < data.length; i++) {
			// Filler that varies with position, so a range served from the wrong offset never
			// compares equal.
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	/** Three tracks of user 5 served by the stand-in, as the list would give them. */
	private ArrayList<AudioFile> threeTracks() {
		ArrayList<AudioFile> list = new ArrayList<AudioFile>();
		String[][] t = {{"Ann", "Morning"}, {"Bob", "Noon"}, {"Cid", "Night"}};
		for (int i = 0; i < t.length; i++) {
			// After the tag, the tracks have 20000, 20001 and 20002 bytes, so no two files are
			// alike.
			String url = server.file("t" + (i + 1) + ".mp3", track(t[i][0], t[i][1], 20000 + i));
			// aid i + 1 and owner 5, so the cache keys are 5_1, 5_2 and 5_3.
			list.add(new AudioFile(i + 1, 5, t[i][0], t[i][1], 180, url));
		}
		return list;
	}

	private static String json(List<AudioFile> list, int from) {
		StringBuilder sb = new StringBuilder("[");
		// from 1 gives the form with a leading total, as audio.get is answered, and 0 gives the
		// items alone; two tracks give "[2,{...},{...}]" or "[{...},{...}]".
		if (from == 1) {
			sb.append(list.size());
		}
		for (AudioFile f : list) {
			// Anything past the opening bracket means a count or an item comes before, so a comma
			// is needed.
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append("{\"aid\":").append(f.aid).append(",\"owner_id\":").append(f.oid).append(",\"artist\":\"").append(f.artist)
					.append("\",\"title\":\"").append(f.title).append("\",\"duration\":").append(f.duration).append(",\"url\":\"").append(f.url)
					.append("\",\"lyrics_id\":").append(f.lyricsID).append(",\"album\":").append(f.playlistID).append('}');
		}
		return sb.append(']').toString();
	}

	// --- the service, the proxy and the screens ---

	private static Intent playList(ArrayList<AudioFile> list, int position) {
		// Action 2, with the list under list_al and the position to start at.
		return new Intent(VKApplication.context, AudioPlayerService.class).putExtra("action", 2).putParcelableArrayListExtra("list_al", list).putExtra("position", position);
	}

	private static Intent action(int action) {
		return new Intent(VKApplication.context, AudioPlayerService.class).putExtra("action", action);
	}

	/** Runs the service's start command, creating the service first. */
	private AudioPlayerService start(Intent intent) throws Exception {
		if (service == null) {
			// Built once with the first intent; create() runs before any command.
			service = Robolectric.buildService(AudioPlayerService.class, intent).create();
		}
		// Each call runs one start command with start id 1.
		service.withIntent(intent).startCommand(0, 1);
		return service.get();
	}

	/** The player of the track now playing, once it has started. */
	private MediaPlayer playing() throws Exception {
		// Only the newest player counts, since each track change creates a new one.
		waitFor(() -> !service.get().initing && players.size() > 0 && shadowOf(last()).getState() == ShadowMediaPlayer.State.STARTED);
		return last();
	}

	private MediaPlayer last() {
		return players.get(players.size() - 1);
	}

	private static String source(MediaPlayer p) {
		// The shadow's data source keeps the path or address in a private field, read through
		// reflection.
		return ReflectionHelpers.getField(shadowOf(p).getDataSource(), "dataSource");
	}

	private static String proxyAddress(AudioFile f) {
		// The track's url, owner and aid are joined by three underscores, then encoded in URL-safe
		// Base64 without padding or line breaks; the tap test expects the service to hand the
		// player exactly this.
		String u = f.url + "___" + f.oid + "___" + f.aid;
		return PROXY + Base64.encodeToString(u.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/** What the real player does with its source: reads it, with the Range header if given. */
	private static HttpURLConnection get(String address, String range) throws Exception {
		// Opening sends nothing yet; the request goes out when the response code or the body is
		// first asked for.
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static byte[] read(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	/**
	 * Starts the proxy as the service does, and waits until it listens. Its port is fixed, so
	 * another test run on this machine may hold it for a while: then this one waits its turn.
	 */
	private static void proxy() throws Exception {
		// Retries for up to ten minutes; each try starts another proxy instance and checks the
		// static server socket 100 ms later.
		long end = System.currentTimeMillis() + 600000;
		while (!proxyListens()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("port 48329 stays taken");
			}
			new AudioCache.Proxy(VKApplication.context).start();
			Thread.sleep(100);
		}
	}

	private static boolean proxyListens() {
		ServerSocket s = ReflectionHelpers.getStaticField(AudioCache.Proxy.class, "server");
		// Listening means the static socket exists, is bound and is not closed.
		return s != null && s.isBound() && !s.isClosed();
	}

	/** Lets go of the proxy's port for the next test run. */
	@AfterClass
	public static void stopProxy() throws Exception {
		// Nothing is done when the proxy never started.
		ServerSocket s = ReflectionHelpers.getStaticField(AudioCache.Proxy.class, "server");
		if (s != null) {
			s.close();
		}
	}

	private <T extends Activity> T open(String fragment, Bundle args) throws Exception {
		// overlaybar is true only for the player screen.
		Intent intent = new Intent(VKApplication.context, FragmentWrapperActivity.class).putExtra("class", fragment).putExtra("args", args).putExtra("overlaybar", "AudioPlayerFragment".equals(fragment));
		ActivityController<FragmentWrapperActivity> c = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().visible();
		screens.add(c);
		// settle gives the screen's first posted work time to run before the activity is handed
		// back.
		settle();
		@SuppressWarnings("unchecked")
		T a = (T) c.get();
		return a;
	}

	/** Lets the main looper run for a little while, the clock going on. */
	private static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Each round moves the looper's clock 100 ms and runs what comes due, then sleeps 5 ms
			// of real time so other threads can post; ten rounds make one second of clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	private static ListView list(Activity a) {
		return find(a.getWindow().getDecorView(), ListView.class);
	}

	/** The artist and title of each track row of the list, as "artist - title". */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// Walks the adapter rather than the visible children, so rows off screen count too; rows
		// whose item is not an AudioFile are left out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof AudioFile) {
				View v = list.getAdapter().getView(i, null, list);
				out.add(((TextView) v.findViewById(R.id.audio_artist)).getText() + " - " + ((TextView) v.findViewById(R.id.audio_title)).getText());
			}
		}
		return out;
	}

	/** Taps the row of the adapter position, as the list does. */
	private static void tap(ListView list, int position) {
		// Builds a row view for the position and clicks it with id 0, so nothing needs to be laid
		// out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Builds the screen's options menu and picks the item, as a tap on it does. */
	private static void menu(Activity a, int id) throws Exception {
		RoboMenu m = new RoboMenu(a);
		// Create, prepare, then select: the order the platform uses for the options panel.
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
		settle();
	}

	private static List<Intent> received(String action) {
		final List<Intent> got = new ArrayList<Intent>();
		// The receiver stays registered for the rest of the test and collects every matching
		// intent.
		VKApplication.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	private static Intent nextService() {
		// Takes the oldest started-service intent not yet taken, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	// --- the list ---

	@Test
	public void myMusicListsTheTracksAndAPlaylistItsOwn() throws Exception {
		// Tracks 1 and 3 belong to playlist 7, which audio.getAlbums names Road.
		ArrayList<AudioFile> tracks = threeTracks();
		tracks.get(0).playlistID = 7;
		tracks.get(2).playlistID = 7;
		server.answer("audio.get", json(tracks, 1)).answer("audio.getAlbums", "[1,{\"album_id\":7,\"title\":\"Road\"}]");
		Activity a = open("AudioListFragment", new Bundle());
		ListView list = list(a);
		waitFor(() -> rows(list).size() == 3);
		assertEquals(List.of("Ann - Morning", "Bob - Noon", "Cid - Night"), rows(list));
		// With no uid given, the list asks for oid 1.
		assertEquals("1", server.last("audio.get").params.get("oid"));

		// my music, recommendations, saved, then the playlists
		SherlockFragmentActivity s = (SherlockFragmentActivity) a;
		waitFor(() -> s.getSupportActionBar().getNavigationItemCount() == 4);
		// Item 3 is the first playlist, so only its two tracks remain.
		s.getSupportActionBar().setSelectedNavigationItem(3);
		settle();
		assertEquals(List.of("Ann - Morning", "Cid - Night"), rows(list));
	}

	@Test
	public void musicIsInTheSideMenu() throws Exception {
		server.answer("audio.get", json(threeTracks(), 1));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
		screens.add(c);
		// The side menu's entry must load the same list inside the main screen's content view.
		openFromMenu(c.get(), "AudioListFragment");
		waitFor(() -> {
			ListView list = find(c.get().findViewById(R.id.main_content), ListView.class);
			return list != null && rows(list).size() == 3;
		});
	}

	@Test
	public void aUsersMusicIsListedUnderTheirName() throws Exception {
		server.answer("audio.get", json(threeTracks(), 1));
		Bundle args = new Bundle();
		args.putInt("uid", 5);
		// With uid and username given, both requests go to owner 5, and the title is built from
		// the name.
		args.putCharSequence("username", "Bob");
		SherlockFragmentActivity a = open("AudioListFragment", args);
		ListView list = list(a);
		waitFor(() -> rows(list).size() == 3);
		assertEquals("5", server.last("audio.get").params.get("oid"));
		assertEquals("5", server.last("audio.getAlbums").params.get("owner_id"));
		// The title is the first drop-down view of the fragment's navAdapter, read through
		// reflection.
		View title = ((android.widget.SpinnerAdapter) ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper), "navAdapter")).getDropDownView(0, null, list);
		assertEquals("Bob's music", ((TextView) title).getText().toString());
	}

	@Test
	public void recommendationsComeFromTheServer() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		// Own music has one track and recommendations the other two, in the items-only form.
		server.answer("audio.get", json(tracks.subList(0, 1), 1)).answer("audio.getRecommendations", json(tracks.subList(1, 3), 0));
		SherlockFragmentActivity a = open("AudioListFragment", new Bundle());
		ListView list = list(a);
		waitFor(() -> rows(list).size() == 1);
		a.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> rows(list).size() == 2);
		assertEquals(List.of("Bob - Noon", "Cid - Night"), rows(list));
		// Recommendations are asked for uid 1.
		assertEquals("1", server.last("audio.getRecommendations").params.get("uid"));
	}

	@Test
	public void searchFiltersTheListThenAsksTheServer() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		server.answer("audio.get", json(tracks.subList(0, 2), 1)).answer("audio.search", json(tracks.subList(2, 3), 1));
		Activity a = open("AudioListFragment", new Bundle());
		ListView list = list(a);
		waitFor(() -> rows(list).size() == 2);
		SearchView search = find(a.getWindow().getDecorView(), SearchView.class);
		// When the search view is not found in the window's tree, it is taken from the fragment's
		// searchView field.
		if (search == null) {
			search = ReflectionHelpers.getField(((FragmentWrapperActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper), "searchView");
		}

		// Typing without submitting filters the loaded rows locally and asks the server nothing.
		search.setQuery("noo", false);
		settle();
		assertEquals(List.of("Bob - Noon"), rows(list));
		assertEquals(0, server.count("audio.search"));

		// Submitting adds the server's matches after the local one: Bob's row, then Cid's from
		// audio.search.
		search.setQuery("noo", true);
		waitFor(() -> rows(list).size() == 2);
		assertEquals(List.of("Bob - Noon", "Cid - Night"), rows(list));
		assertEquals("noo", server.last("audio.search").params.get("q"));
	}

	@Test
	public void inSelectModeATapReturnsTheTrack() throws Exception {
		server.answer("audio.get", json(threeTracks(), 1));
		Bundle args = new Bundle();
		args.putBoolean("select", true);
		Activity a = open("AudioListFragment", args);
		ListView list = list(a);
		waitFor(() -> rows(list).size() == 3);
		// In select mode, tapping the second row returns that track as the result, ends the screen
		// and starts no playback.
		tap(list, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		AudioFile f = shadowOf(a).getResultIntent().getParcelableExtra("audio");
		assertEquals("Noon", f.title);
		assertTrue(a.isFinishing());
		assertNull(nextService());
	}

	@Test
	public void theSavedEntryListsTheKeptTracks() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		// Reading the whole proxied stream makes the cache keep Cid's track, key 5_3, without any
		// service running.
		body(get(proxyAddress(tracks.get(2)), null));
		waitFor(() -> AudioCache.isCached(5, 3));
		server.answer("audio.get", json(tracks.subList(0, 1), 1));
		SherlockFragmentActivity a = open("AudioListFragment", new Bundle());
		ListView list = list(a);
		waitFor(() -> rows(list).size() == 1);
		// Item 2 is the saved entry; it shows the kept track even though own music holds only
		// Ann's.
		a.getSupportActionBar().setSelectedNavigationItem(2);
		waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("Cid"));
		View row = list.getAdapter().getView(0, null, list);
		// Kept rows show the saved icon.
		assertEquals(View.VISIBLE, row.findViewById(R.id.audio_saved_icon).getVisibility());
	}

	@Test
	public void theBarPlaysPausesSkipsAndOpensThePlayer() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		server.answer("audio.get", json(tracks, 1));
		// Noon plays first, so the bar has a track to show when the list opens.
		start(playList(tracks, 1));
		playing();
		Activity a = open("AudioListFragment", new Bundle());
		View bar = a.findViewById(R.id.audio_panel_switcher);
		assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
		assertEquals("Bob", ((TextView) ((ViewGroup) bar).getChildAt(0).findViewById(R.id.audio_panel_artist)).getText().toString());

		int[] buttons = {R.id.audio_panel_play, R.id.audio_panel_next, R.id.audio_panel_prev};
		// Play, next and previous send actions 3, 5 and 6 to the service, each taken in turn.
		int[] actions = {3, 5, 6};
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(actions[i], nextService().getIntExtra("action", 0));
		}
		// Tapping the bar itself opens the player screen.
		bar.performClick();
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals("AudioPlayerFragment", player.getStringExtra("class"));
	}

	@Test
	public void theBarComesBackWhenTheSameTrackPlaysAfterThePlayerStopped() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		server.answer("audio.get", json(tracks, 1));
		start(playList(tracks, 1));
		playing();
		Activity a = open("AudioListFragment", new Bundle());
		View bar = (View) a.findViewById(R.id.audio_panel_switcher).getParent();
		ActivityController<?> c = screens.get(0);
		// Stopping the screen, destroying the service and clearing the field makes the next start
		// build a fresh service, and the resumed screen hides the bar.
		c.pause().stop();
		service.destroy();
		service = null;
		c.restart().resume();
		settle();
		assertEquals(View.GONE, bar.getVisibility());
		// The same list and position again: the bar must come back even though the track did not
		// change.
		start(playList(tracks, 1));
		playing();
		settle();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	// --- playback ---

	@Test
	public void aTapPlaysTheListFromThatTrackThroughTheProxyWhichKeepsIt() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		server.answer("audio.get", json(tracks, 1));
		Activity a = open("AudioListFragment", new Bundle());
		ListView list = list(a);
		waitFor(() -> rows(list).size() == 3);
		// The tap starts the service with action 2 at position 1 instead of playing by itself; the
		// test then runs that very intent.
		tap(list, 1);
		Intent play = nextService();
		assertEquals(2, play.getIntExtra("action", 0));
		assertEquals(1, play.getIntExtra("position", -1));

		AudioPlayerService s = start(play);
		MediaPlayer p = playing();
		assertEquals("Noon", s.getCurrentFile().title);
		AudioFile noon = tracks.get(1);
		// The player reads through the proxy, not from the server's address.
		assertEquals(proxyAddress(noon), source(p));
		byte[] served = body(get(source(p), null));
		// The proxy passes the bytes through unchanged and then keeps a copy, key 5_2, equal to
		// what was served.
		assertArrayEquals(track("Bob", "Noon", 20001), served);
		waitFor(() -> AudioCache.isCached(5, 2));
		assertArrayEquals(served, read(AudioCache.getFile(5, 2)));
	}

	@Test
	public void aKeptTrackPlaysFromItsFileWithTheServerStopped() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		AudioPlayerService s = start(playList(tracks, 0));
		// One full read makes track 5_1 kept; the server is stopped after that.
		body(get(source(playing()), null));
		waitFor(() -> AudioCache.isCached(5, 1));
		server.stop();

		ArrayList<AudioFile> saved = AudioCache.getCachedList(VKApplication.context);
		assertEquals("Morning", saved.get(0).title);
		// Kept tracks come back with no url, so only the file can play them.
		assertNull(saved.get(0).url);
		start(playList(saved, 0));
		// A second player is created for the second playList command.
		waitFor(() -> players.size() == 2);
		MediaPlayer p = playing();
		assertEquals(AudioCache.getFile(5, 1).getAbsolutePath(), source(p));
		assertTrue(s.isPlaying());
	}

	@Test
	public void withNoNetworkATrackIsNotShownAsPlayingAndPlayTriesAgainOnceItIsBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) VKApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network, announced through the receiver, so the service finds none when it
		// starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		new NetworkStateReceiver().onReceive(VKApplication.context, null);
		try {
			AudioPlayerService s = start(playList(threeTracks(), 0));
			waitFor(() -> !s.initing);
			// The service ends its setup without playing.
			assertFalse(s.isPlaying());
			shadowOf(cm).setActiveNetworkInfo(network);
			new NetworkStateReceiver().onReceive(VKApplication.context, null);
			// Once the network is back, action 3 tries again and plays.
			start(action(3));
			playing();
		} finally {
			shadowOf(cm).setActiveNetworkInfo(network);
			new NetworkStateReceiver().onReceive(VKApplication.context, null);
		}
	}

	@Test
	public void withKeepingOffThePlayerReadsTheTrackFromItsAddress() throws Exception {
		// With enableAudioCache false, the player gets the track's own url and the proxy is not
		// used.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putBoolean("enableAudioCache", false).commit();
		ArrayList<AudioFile> tracks = threeTracks();
		start(playList(tracks, 0));
		assertEquals(tracks.get(0).url, source(playing()));
	}

	@Test
	public void playingShowsTheNotificationWhichOpensThePlayerAndPauseTakesItAway() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 2));
		playing();
		Notification n = shadowOf(s).getLastForegroundNotification();
		// The title and text of the foreground notification are the artist and the track title.
		assertEquals("Cid", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Night", n.extras.getString(Notification.EXTRA_TEXT));

		// Run as a start command, the notification's tap intent opens the player screen.
		start(shadowOf(n.contentIntent).getSavedIntent());
		Intent player = shadowOf(s).getNextStartedActivity();
		assertEquals("AudioPlayerFragment", player.getStringExtra("class"));

		// Action 3 while playing pauses and drops the foreground state.
		start(action(3));
		assertFalse(s.isPlaying());
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void seekMovesThePlayerWithinTheTrack() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 0));
		MediaPlayer p = playing();
		// With no seek delay, the position is set as soon as the looper runs.
		shadowOf(p).setSeekDelay(0);
		// seek takes thousandths of the track: 250 of the 180000 ms track lands at 45000 ms.
		s.seek(250);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45000, shadowOf(p).getCurrentPositionRaw());
	}

	@Test
	public void unpluggingTheHeadsetPauses() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 0));
		playing();
		// state 1, a plug-in, leaves playback alone; state 0, an unplug, pauses.
		s.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		settle();
		assertTrue(s.isPlaying());
		s.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		settle();
		assertFalse(s.isPlaying());
	}

	@Test
	public void aCallPausesAndItsEndResumes() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 0));
		MediaPlayer p = playing();
		TelephonyManager tm = (TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE);
		// The call state change acts at once, with no looper step: ringing pauses and idle
		// resumes.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(p.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(p.isPlaying());
	}

	@Test
	public void mediaKeysBecomeTheServiceActions() throws Exception {
		int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
		int[] actions = {3, 5, 6};
		for (int i = 0; i < keys.length; i++) {
			// Each key on ACTION_DOWN maps to the same action as the matching bar button.
			Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
			new MediaButtonReceiver().onReceive(VKApplication.context, key);
			assertEquals(actions[i], nextService().getIntExtra("action", 0));
			// the key's release sends nothing more
			new MediaButtonReceiver().onReceive(VKApplication.context, key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
			assertNull(nextService());
		}
	}

	@Test
	public void pausingInThePlayerLetsGoOfTheMediaKeysAndTheAudioFocus() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 0));
		playing();
		// Playback takes the media keys; pausing from the player screen must release them and
		// abandon audio focus with the same listener that requested it.
		assertTrue(mediaKeysTaken(s));
		Activity a = open("AudioPlayerFragment", new Bundle());
		a.findViewById(R.id.aplayer_play).performClick();
		settle();
		assertFalse(s.isPlaying());
		assertFalse(mediaKeysTaken(s));
		ShadowAudioManager am = shadowOf((AudioManager) s.getSystemService(Context.AUDIO_SERVICE));
		assertNotNull(am.getLastAbandonedAudioFocusListener());
		assertSame(am.getLastAudioFocusRequest().listener, am.getLastAbandonedAudioFocusListener());
	}

	/**
	 * Whether MediaButtonReceiver gets the media keys: the platform keeps a media session for it,
	 * under the PendingIntent that AudioManager makes for it, while it is registered.
	 */
	private static boolean mediaKeysTaken(Context context) {
		Object helper = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(AudioTest.class.getClassLoader(), "android.media.session.MediaSessionLegacyHelper"), "getHelper", ReflectionHelpers.ClassParameter.from(Context.class, context));
		android.util.ArrayMap<?, ?> sessions = ReflectionHelpers.getField(helper, "mSessions");
		Intent keys = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new android.content.ComponentName(context, MediaButtonReceiver.class));
		Object holder = sessions.get(android.app.PendingIntent.getBroadcast(context, 0, keys, android.app.PendingIntent.FLAG_IMMUTABLE));
		return holder != null && ReflectionHelpers.getField(holder, "mMediaButtonListener") != null;
	}

	@Test
	public void theWidgetsShowTheTrackAndSendTheActions() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(VKApplication.context));
		// Before any playback, the widget shows the not-playing text.
		int id = widgets.createWidget(PlayerBigWidget.class, R.layout.player_widget_big);
		settle();
		assertEquals(VKApplication.context.getString(R.string.widget_not_playing), ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());

		start(playList(threeTracks(), 1));
		playing();
		waitFor(() -> "Noon".contentEquals(((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText()));
		assertEquals("Bob", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_artist)).getText().toString());

		int[] buttons = {R.id.widget_play, R.id.widget_next, R.id.widget_prev, R.id.widget_repeat, R.id.widget_shuffle};
		// Play, next, previous, repeat and shuffle map to actions 3, 5, 6, 9 and 10.
		int[] actions = {3, 5, 6, 9, 10};
		for (int i = 0; i < buttons.length; i++) {
			// settle runs the click's pending work before the service intent is taken.
			widgets.getViewFor(id).findViewById(buttons[i]).performClick();
			settle();
			assertEquals(actions[i], nextService().getIntExtra("action", 0));
		}
	}

	@Test
	public void aSecondStartCommandLeavesOneReceiverForTheControls() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 0));
		playing();
		// A second start command, action -1, comes after the first; then one control broadcast
		// with action 3 follows.
		start(action(-1));
		s.sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", 3));
		settle();
		// The tests use action 3 both to pause and to play. So the broadcast must be handled
		// exactly once to leave playback paused; a receiver registered twice would pause and then
		// resume.
		assertFalse(s.isPlaying());
	}

	// --- the player screen ---

	@Test
	public void thePlayerShowsTheTrackItsTimeAndTheCoverFromItsTag() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		// Collects the broadcasts that announce a cover, from before playback starts.
		List<Intent> art = received("com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE");
		start(playList(tracks, 1));
		MediaPlayer p = playing();
		SherlockFragmentActivity a = open("AudioPlayerFragment", new Bundle());
		assertEquals("Bob", ((TextView) a.findViewById(R.id.aplayer_artist)).getText().toString());
		assertEquals("Noon", ((TextView) a.findViewById(R.id.aplayer_title)).getText().toString());
		// 3:00 is the 180000 ms length that every source reports.
		assertEquals("3:00", ((TextView) a.findViewById(R.id.aplayer_duration)).getText().toString());
		// Noon is the second of three tracks.
		assertEquals("2 of 3", a.getSupportActionBar().getSubtitle().toString());

		// paused, so that the time stands still; the service pushes it every 200 ms
		a.findViewById(R.id.aplayer_play).performClick();
		shadowOf(p).setCurrentPosition(65000);
		waitFor(() -> "1:05".contentEquals(((TextView) a.findViewById(R.id.aplayer_time)).getText()));
		// Progress runs from 0 to 1000: 65000 of 180000 ms is 361.1, shown as 361.
		assertEquals(361, ((SeekBar) a.findViewById(R.id.aplayer_progress)).getProgress());

		// the first play fetches the track; its cover comes from its tag, then
		body(get(source(p), null));
		waitFor(() -> art.size() == 1);
		// The art broadcast names the track as aid 2 of owner 5.
		assertEquals(2, art.get(0).getIntExtra("aid", 0));
		assertEquals(5, art.get(0).getIntExtra("oid", 0));
		ImageView cover = (ImageView) a.findViewById(R.id.audio_player_cover);
		// The middle pixel must have the cover colour written into every track's tag.
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(20, 20) == 0xff3366cc);
		// and the dimmed cover fills the background
		AudioPlayerView view = find(a.getWindow().getDecorView(), AudioPlayerView.class);
		waitFor(() -> view.getChildAt(0).getBackground() instanceof CoverBgDrawable);
	}

	@Test
	public void lyricsComeFromTheServerOnceThenFromTheCache() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		// Only the first track has lyrics, with id 40.
		tracks.get(0).lyricsID = 40;
		server.answer("audio.getLyrics", "{\"lyrics_id\":40,\"text\":\"Sun is up\"}");
		start(playList(tracks, 0));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		TextView lyrics = (TextView) a.findViewById(R.id.audio_player_lyrics);
		waitFor(() -> "Sun is up".contentEquals(lyrics.getText()));
		assertEquals("40", server.last("audio.getLyrics").params.get("lyrics_id"));
		// The text is kept in the cache under owner 5 and track 1.
		assertEquals("Sun is up", AudioCache.getLyrics(5, 1));

		Activity again = open("AudioPlayerFragment", new Bundle());
		// A second player screen shows the lyrics at once from the cache, and the server was asked
		// only once.
		assertEquals("Sun is up", ((TextView) again.findViewById(R.id.audio_player_lyrics)).getText().toString());
		assertEquals(1, server.count("audio.getLyrics"));
	}

	@Test
	public void lyricsThatComeAfterTheTrackChangedStayWithTheirTrack() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		tracks.get(0).lyricsID = 40;
		server.answer("audio.getLyrics", "{\"lyrics_id\":40,\"text\":\"Sun is up\"}");
		// Playback starts on Noon, which has no lyrics.
		AudioPlayerService s = start(playList(tracks, 1));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		// back to the first track and on again before its lyrics come
		s.sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", 6));
		s.sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", 5));
		// The request for Morning's lyrics goes out, and its answer arrives after the switch back
		// to Noon.
		waitFor(() -> server.count("audio.getLyrics") == 1);
		// the request's thread ends once it has handed the answer to the main thread
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("api:audio.getLyrics")));
		settle();
		// The late answer must show neither on Noon's screen nor in Noon's cache entry.
		assertEquals("Noon", s.getCurrentFile().title);
		assertFalse("Sun is up".contentEquals(((TextView) a.findViewById(R.id.audio_player_lyrics)).getText()));
		assertNull(AudioCache.getLyrics(5, 2));
	}

	@Test
	public void addPutsTheTrackIntoMyMusicUnderItsNewId() throws Exception {
		// The server answers audio.add with the new id 77.
		server.answer("audio.add", "77");
		List<Intent> added = received("com.syvitix.androidnmw5.AUDIO_FILE_ADDED");
		AudioPlayerService s = start(playList(threeTracks(), 0));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		menu(a, R.id.audio_add);
		waitFor(() -> added.size() == 1);
		assertEquals("5", server.last("audio.add").params.get("oid"));
		assertEquals("1", server.last("audio.add").params.get("aid"));
		// The added file is the own copy, owner 1 and id 77; the playing file takes id 77 and
		// keeps its old id 1 in oldAid.
		AudioFile f = added.get(0).getParcelableExtra("file");
		assertEquals(1, f.oid);
		assertEquals(77, f.aid);
		assertEquals(77, s.getCurrentFile().aid);
		assertEquals(1, s.getCurrentFile().oldAid);
	}

	@Test
	public void deleteAsksThenTakesTheTrackOutOfMyMusicAndPlaysTheNext() throws Exception {
		server.answer("audio.delete", "1");
		List<Intent> deleted = received("com.syvitix.androidnmw5.AUDIO_FILE_DELETED");
		ArrayList<AudioFile> mine = threeTracks();
		for (AudioFile f : mine) {
			// Own tracks, so the delete item applies.
			f.oid = Global.uid;
		}
		AudioPlayerService s = start(playList(mine, 0));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		menu(a, R.id.audio_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Deletion waits for the dialog's positive button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> deleted.size() == 1);
		assertEquals(1, deleted.get(0).getIntExtra("aid", 0));
		assertEquals("1", server.last("audio.delete").params.get("aid"));
		// After Morning is removed, the next track, Noon, plays.
		assertEquals("Noon", s.getCurrentFile().title);
	}

	@Test
	public void keepOnTheDeviceFetchesTheTrackAndAgainDropsIt() throws Exception {
		start(playList(threeTracks(), 0));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		// The first pick fetches and keeps the track; the second drops it, file and all, with no
		// waiting.
		menu(a, R.id.audio_cache);
		waitFor(() -> AudioCache.isCached(5, 1));
		menu(a, R.id.audio_cache);
		assertFalse(AudioCache.isCached(5, 1));
		assertFalse(AudioCache.getFile(5, 1).exists());
	}

	@Test
	public void moreByTheArtistSearchesTheListForThem() throws Exception {
		start(playList(threeTracks(), 2));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		menu(a, R.id.audio_search_artist);
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals("AudioListFragment", list.getStringExtra("class"));
		// The playing track's artist, Cid, goes to the list screen as its search.
		assertEquals("Cid", list.getBundleExtra("args").getCharSequence("search").toString());
	}

	@Test
	public void sendToAFriendOpensTheRepostScreenWithTheTrack() throws Exception {
		start(playList(threeTracks(), 2));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		menu(a, R.id.send_to_friend);
		Intent repost = shadowOf(a).getNextStartedActivity();
		assertEquals(RepostActivity.class.getName(), repost.getComponent().getClassName());
		// The repost screen opens with msg set and a post whose first attachment is the track: aid
		// 3, owner 5.
		assertTrue(repost.getBooleanExtra("msg", false));
		NewsEntry post = repost.getParcelableExtra("post");
		AudioAttachment att = (AudioAttachment) post.attachments.get(0);
		assertEquals(3, att.aid);
		assertEquals(5, att.oid);
	}

	@Test
	public void withThePlayerStoppedTheScreensControlsAndSendToAFriendDoNothing() throws Exception {
		start(playList(threeTracks(), 2));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		// With the service gone, next, previous, a seek gesture and send to friend must not crash
		// and must open nothing.
		service.destroy();
		service = null;
		a.findViewById(R.id.aplayer_next).performClick();
		a.findViewById(R.id.aplayer_prev).performClick();
		SeekBar bar = (SeekBar) a.findViewById(R.id.aplayer_progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		menu(a, R.id.send_to_friend);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void broadcastShowsTheTrackInMyStatus() throws Exception {
		server.answer("audio.setBroadcast", "[1]");
		start(playList(threeTracks(), 0));
		playing();
		Activity a = open("AudioPlayerFragment", new Bundle());
		a.findViewById(R.id.aplayer_broadcast).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The first choice in the broadcast dialog is the own page.
		assertEquals(a.getString(R.string.my_page), dlg.getListView().getAdapter().getItem(0));
		shadowOf(dlg).clickOnItem(0);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.count("audio.setBroadcast") == 1);
		// The track goes as owner_aid, 5_1, and the target as the own id 1.
		assertEquals("5_1", server.last("audio.setBroadcast").params.get("audio"));
		assertEquals("1", server.last("audio.setBroadcast").params.get("target_ids"));
		// The button shows the broadcast as on.
		assertTrue(a.findViewById(R.id.aplayer_broadcast).isSelected());
	}

	// --- an attachment in a post ---

	@Test
	public void anAudioAttachmentPlaysThePostsTracksThroughTheService() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		// The server answers an execute whose code holds API.audio.getById with Noon's url as a
		// JSON string.
		server.answer("execute", "code", "API.audio.getById", "\"" + tracks.get(1).url + "\"");
		Activity a = Robolectric.buildActivity(Activity.class).setup().visible().get();
		AudioAttachView[] views = new AudioAttachView[2];
		AudioFile[] post = new AudioFile[2];
		for (int i = 0; i < 2; i++) {
			AudioFile f = tracks.get(i);
			// The post's tracks have no url, so the service must fetch it.
			post[i] = new AudioFile(f.aid, f.oid, f.artist, f.title, f.duration, null);
		}
		android.widget.LinearLayout box = new android.widget.LinearLayout(a);
		for (int i = 0; i < 2; i++) {
			views[i] = (AudioAttachView) new AudioAttachment(post[i].aid, post[i].oid, post[i].artist, post[i].title, 180).getViewForList(a);
			// Both views share the post's list and know their place in it.
			views[i].playlist = post;
			views[i].playlistPos = i;
			box.addView(views[i]);
		}
		a.setContentView(box);
		settle();

		views[1].performClick();
		Intent play = nextService();
		assertEquals(2, play.getIntExtra("action", 0));
		assertEquals(1, play.getIntExtra("position", -1));
		// The whole post goes as the list extra, an array of two.
		assertEquals(2, play.getParcelableArrayExtra("list").length);
		AudioPlayerService s = start(play);
		playing();
		// The url the server gave is now the current file's.
		assertEquals(tracks.get(1).url, s.getCurrentFile().url);
		settle();
		// Only the playing track's view is selected.
		assertTrue(views[1].isSelected());
		assertFalse(views[0].isSelected());
	}

	@Test
	public void aTrackWhoseAddressCannotBeHadIsNotShownAsPlaying() throws Exception {
		ArrayList<AudioFile> post = new ArrayList<AudioFile>();
		// A track with no url, and no answer set for execute, leaves the service unable to play.
		post.add(new AudioFile(1, 5, "Ann", "Morning", 180, null));
		AudioPlayerService s = start(playList(post, 0));
		// Waits both for the address lookup and for the end of setup.
		waitFor(() -> server.count("execute") == 1 && !s.initing);
		assertFalse(s.isPlaying());
	}

	// --- the proxy: ranges and the cache ---

	@Test
	public void theProxyAnswersRangesWithThePartAskedFor() throws Exception {
		byte[] data = track("Ann", "Morning", 5000);
		int n = data.length;
		AudioFile f = new AudioFile(1, 5, "Ann", "Morning", 180, server.file("t.mp3", data));

		HttpURLConnection whole = get(proxyAddress(f), null);
		// The whole file gives 200 and the full length.
		assertEquals(200, whole.getResponseCode());
		assertEquals(n, whole.getContentLength());
		assertArrayEquals(data, body(whole));

		HttpURLConnection part = get(proxyAddress(f), "bytes=100-199");
		assertEquals(206, part.getResponseCode());
		// bytes=100-199 gives 206, the range with the total after the slash, and exactly those
		// hundred bytes.
		assertEquals("bytes 100-199/" + n, part.getHeaderField("Content-Range"));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, 200), body(part));

		// An open end runs to the last byte, so n - 10 onwards gives the last ten.
		HttpURLConnection rest = get(proxyAddress(f), "bytes=" + (n - 10) + "-");
		assertEquals(206, rest.getResponseCode());
		assertArrayEquals(java.util.Arrays.copyOfRange(data, n - 10, n), body(rest));

		// A start at n is past the end and gives 416.
		assertEquals(416, get(proxyAddress(f), "bytes=" + n + "-").getResponseCode());
	}

	@Test
	public void aKeptTrackIsServedWithRangesWithTheServerStopped() throws Exception {
		byte[] data = track("Ann", "Morning", 5000);
		AudioFile f = new AudioFile(1, 5, "Ann", "Morning", 180, server.file("t.mp3", data));
		// A first full read keeps the track.
		body(get(proxyAddress(f), null));
		waitFor(() -> AudioCache.isCached(5, 1));
		server.stop();
		HttpURLConnection part = get(proxyAddress(f), "bytes=10-19");
		assertEquals(206, part.getResponseCode());
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 10, 20), body(part));
		// The kept track's key is the owner and aid joined by an underscore.
		assertTrue(AudioCache.cachedIDs.contains("5_1"));
	}

	@Test
	public void anUpstreamErrorIsPassedOnAndNothingKept() throws Exception {
		// A file the server does not have.
		AudioFile f = new AudioFile(1, 5, "Ann", "Morning", 180, server.url() + "files/missing.mp3");
		assertEquals(404, get(proxyAddress(f), null).getResponseCode());
		assertFalse(AudioCache.isCached(5, 1));
	}

	/** An upstream that sends the first half of data, then the rest once let go. */
	private static String slowUpstream(byte[] data, CountDownLatch go) throws Exception {
		// Port 0 takes any free port, with a backlog of 5, bound to the loopback address only.
		ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				InputStream in = s.getInputStream();
				// Reads the request until no more bytes are waiting; its content is never looked
				// at.
				while (in.read() != -1 && in.available() > 0) {
				}
				OutputStream out = s.getOutputStream();
				// The announced length is the whole track, so the reader keeps waiting after the
				// first half.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(data, 0, data.length / 2);
				out.flush();
				// The rest waits for the latch, which gives the test time to act in between.
				go.await();
				out.write(data, data.length / 2, data.length - data.length / 2);
				out.flush();
				// A short wait before the socket closes lets the reader take the last bytes.
				Thread.sleep(200);
			} catch (Exception x) {
			} finally {
				try {
					ss.close();
				} catch (Exception x) {
				}
			}
		});
		// A daemon thread, so a latch that is never released cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + ss.getLocalPort() + "/t.mp3";
	}

	/** Starts the proxy's download of the track and reads its first bytes, as the player does. */
	private static void startReading(AudioFile f) throws Exception {
		// A partial read, as a player starts: it fetches the first hundred bytes and leaves the
		// rest.
		HttpURLConnection c = get(proxyAddress(f), "bytes=0-99");
		assertEquals(206, c.getResponseCode());
		body(c);
	}

	@Test
	public void aTrackLeftBeforeItsEndIsNotKept() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		AudioFile f = new AudioFile(1, 5, "Ann", "Morning", 180, slowUpstream(track("Ann", "Morning", 50000), go));
		startReading(f);
		// Playback ends while only half of the track is in, before the rest is let go.
		AudioCache.endPlayback(5, 1);
		go.countDown();
		File part = new File(AudioCache.getDir(), "5_1.part");
		// The partial file goes away, and after a further 300 ms nothing has been kept.
		waitFor(() -> !part.exists());
		Thread.sleep(300);
		assertFalse(AudioCache.isCached(5, 1));
	}

	@Test
	public void aTrackToKeepIsFetchedToItsEndAfterThePlayerLeavesIt() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		byte[] data = track("Ann", "Morning", 50000);
		AudioFile f = new AudioFile(1, 5, "Ann", "Morning", 180, slowUpstream(data, go));
		startReading(f);
		// Marking the current track to keep before its playback ends lets the download run to the
		// end.
		AudioCache.saveCurrent(true);
		AudioCache.endPlayback(5, 1);
		go.countDown();
		waitFor(() -> AudioCache.isCached(5, 1));
		assertArrayEquals(data, read(AudioCache.getFile(5, 1)));
		// no player gave its details: they come from the tag
		assertEquals("Ann", AudioCache.getCachedList(VKApplication.context).get(0).artist);
	}

	@Test
	public void pastTheLimitTheLeastRecentlyPlayedTrackGoes() throws Exception {
		ArrayList<AudioFile> tracks = threeTracks();
		// 47000 bytes: two tracks of a little over 22000 bytes fit, and a third does not.
		AudioCache.maxSize = 2 * 22000 + 3000;
		body(get(proxyAddress(tracks.get(0)), null));
		waitFor(() -> AudioCache.isCached(5, 1));
		// Short sleeps give each step a later time.
		Thread.sleep(5);
		body(get(proxyAddress(tracks.get(1)), null));
		waitFor(() -> AudioCache.isCached(5, 2));
		Thread.sleep(5);
		// Playing track 1 again makes track 2 the least recently played.
		AudioCache.updatePlayTime(5, 1);
		Thread.sleep(5);
		body(get(proxyAddress(tracks.get(2)), null));
		waitFor(() -> AudioCache.isCached(5, 3));
		assertTrue(AudioCache.isCached(5, 1));
		assertFalse(AudioCache.isCached(5, 2));
		assertEquals(new HashSet<String>(List.of("5_1", "5_3")), new HashSet<String>(AudioCache.cachedIDs));
	}

	// --- ID3 frames ---

	@Test
	public void id3v23GivesTheTextFramesAndThePicture() throws Exception {
		byte[] image = png(0xff00ff00);
		// The picture sits between text frames, so reading must carry on past it.
		ID3Parser p = new ID3Parser(tag(3, text(3, "TPE1", "Ann"), text(3, "TALB", "Days"), picture(3, image), text(3, "TIT2", "Morning")));
		assertEquals("Ann", p.getArtist());
		assertEquals("Days", p.getAlbum());
		assertEquals("Morning", p.getTitle());
		assertArrayEquals(image, p.getAlbumArt());
	}

	@Test
	public void id3v24FrameSizesAreSyncsafe() throws Exception {
		byte[] image = png(0xffff0000);
		// Above 127 bytes, the syncsafe size differs from the plain one, so a wrong reading would
		// misplace the next frame.
		assertTrue(image.length > 127);
		ID3Parser p = new ID3Parser(tag(4, picture(4, image), text(4, "TIT2", "Noon")));
		assertArrayEquals(image, p.getAlbumArt());
		assertEquals("Noon", p.getTitle());
	}

	@Test
	public void id3Utf16TextIsReadWithItsByteOrderMark() throws Exception {
		byte[] s = "Nuit\u00e9\u0416".getBytes(StandardCharsets.UTF_16LE);
		byte[] body = new byte[s.length + 3];
		// Encoding 1, with the little-endian byte order mark FF FE before the text.
		body[0] = 1;
		body[1] = (byte) 0xff;
		body[2] = (byte) 0xfe;
		System.arraycopy(s, 0, body, 3, s.length);
		ID3Parser p = new ID3Parser(tag(3, frame(3, "TIT2", body)));
		assertEquals("Nuit\u00e9\u0416", p.getTitle());
	}

	@Test
	public void id3v24Utf8TextIsReadAsUtf8() throws Exception {
		byte[] s = "Nuit\u00e9\u0416".getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[s.length + 1];
		// Encoding 3 is UTF-8.
		body[0] = 3;
		System.arraycopy(s, 0, body, 1, s.length);
		assertEquals("Nuit\u00e9\u0416", new ID3Parser(tag(4, frame(4, "TIT2", body))).getTitle());
	}

	// --- the next track ---

	@Test
	public void nextAndPreviousGoRoundTheList() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 1));
		playing();
		// From Noon, next gives Night and then wraps to Morning, and previous wraps back to Night.
		start(action(5));
		assertEquals("Night", s.getCurrentFile().title);
		start(action(5));
		assertEquals("Morning", s.getCurrentFile().title);
		start(action(6));
		assertEquals("Night", s.getCurrentFile().title);
	}

	@Test
	public void theEndOfATrackPlaysTheNext() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 0));
		// The end of a track moves to the next one and starts a new player.
		shadowOf(playing()).invokeCompletionListener();
		assertEquals("Noon", s.getCurrentFile().title);
		waitFor(() -> players.size() == 2);
		playing();
	}

	@Test
	public void repeatLoopsTheTrackAndTheNextOnes() throws Exception {
		AudioPlayerService s = start(playList(threeTracks(), 0));
		MediaPlayer p = playing();
		// Action 9 turns repeat on: the current player loops, and so does the one for the next
		// track; turned off again, the newest player stops looping.
		start(action(9));
		assertTrue(s.isLoop());
		assertTrue(p.isLooping());
		start(action(5));
		waitFor(() -> players.size() == 2);
		assertTrue(playing().isLooping());
		start(action(9));
		assertFalse(last().isLooping());
	}

	@Test
	public void shufflePlaysEveryOtherTrackOnceThenTheFirstAgain() throws Exception {
		ArrayList<AudioFile> tracks = new ArrayList<AudioFile>();
		for (int i = 1; i <= 6; i++) {
			tracks.add(new AudioFile(i, 5, "A" + i, "T" + i, 180, server.url() + "files/" + i + ".mp3"));
		}
		// Six tracks, starting on aid 3.
		AudioPlayerService s = start(playList(tracks, 2));
		playing();
		// Action 10 turns shuffle on.
		start(action(10));
		assertTrue(s.isRandom());
		HashSet<Integer> seen = new HashSet<Integer>();
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			start(action(5));
			order.add(s.getCurrentFile().aid);
			seen.add(s.getCurrentFile().aid);
		}
		// Five steps play each of the other tracks exactly once.
		assertEquals(new HashSet<Integer>(List.of(1, 2, 4, 5, 6)), seen);
		start(action(5));
		// The sixth step comes back to the track the round started from.
		assertEquals(3, s.getCurrentFile().aid);
		// back the same way
		start(action(6));
		// Previous retraces the shuffled order, back to the last track before the wrap.
		assertEquals((int) order.get(4), s.getCurrentFile().aid);
	}
}
