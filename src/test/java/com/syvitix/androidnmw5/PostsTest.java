/*
 * Drives the app's posting screens and its background uploader against a local API server
 * inherited from ServerTest, and checks the method names and parameters that server records. Each
 * test first scripts answers with server.answer, server.upload or server.error. It then opens a
 * screen through Robolectric or starts UploaderService directly, and polls with waitFor until a
 * broadcast, a request count or the service's exit shows the work is done. Broadcasts are caught
 * by lists that received fills, and menu picks options items the way a tap would. The @After hook
 * holds each test until the uploader has stopped.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.syvitix.androidnmw5.api.VideoFile;
import com.syvitix.androidnmw5.stub.ApiServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * server and the static waitFor come from ServerTest; server.requests() keeps every call, which
 * methods() turns into the sequences the uploader tests compare.
 */
public class PostsTest extends ServerTest {

	/**
	 * UploaderService.currentInstance is null only when no uploader is running; waiting here keeps
	 * a worker thread from one test sending requests or broadcasts into the next test's server and
	 * receivers.
	 */
	@After
	public void uploaderStopped() throws Exception {
		waitFor(() -> UploaderService.currentInstance == null);
	}

	// --- comments ---

	@Test
	public void commentIsAddedAndThePostUpdated() throws Exception {
		// One comment is fetched; its from_id 2 matches profile uid 2, so its row shows that
		// profile's first and last name joined by a space. wall.addComment answers with the new
		// comment's cid.
		server.answer("wall.getComments", "{\"count\":1,\"items\":[{\"id\":1,\"from_id\":2,\"text\":\"First!\"}],\"profiles\":[{\"uid\":2,\"first_name\":\"Bob\",\"last_name\":\"Stone\"}]}")
				.answer("wall.addComment", "{\"cid\":2}");
		// Registered before the fragment opens, so the update broadcast can't be missed.
		List<Intent> updated = received("com.syvitix.androidnmw5.POST_UPDATED");
		NewsEntry e = entry(3, 10);
		// 1 is the count before sending; the broadcast must carry 2 afterwards, one more.
		e.numComments = 1;
		Bundle args = new Bundle();
		args.putParcelable("entry", e);
		// The comment flag is what the later hasFocus check relies on: with it the fragment opens
		// with the reply box focused.
		args.putBoolean("comment", true);
		Activity a = open("PostViewFragment", args);
		ListView list = find(a.getWindow().getDecorView(), ListView.class);
		// Two rows: the post at position 0 and the fetched comment at position 1, which text
		// reads.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Bob Stone", text(list, 1));

		EditText box = (EditText) a.findViewById(R.id.post_view_comment_text);
		assertTrue(box.hasFocus());
		box.setText("Nice");
		a.findViewById(R.id.post_view_comment_send).performClick();
		waitFor(() -> updated.size() == 1);
		ApiServer.Request r = server.last("wall.addComment");
		// owner_id and post_id are the 3 and 10 given to entry, sent as strings.
		assertEquals("3", r.params.get("owner_id"));
		assertEquals("10", r.params.get("post_id"));
		assertEquals("Nice", r.params.get("text"));
		assertEquals(2, updated.get(0).getIntExtra("comments", 0));
		assertEquals(10, updated.get(0).getIntExtra("post_id", 0));
		// A third row appears for the comment just sent, though no second fetch is scripted.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void topicShowsItsCommentsFromTheOffset() throws Exception {
		// from_id -5 is negative, and the row's first line is the name of the group with gid 5, so
		// a negative sender id is looked up among the groups by its absolute value.
		server.answer("board.getComments", "{\"count\":41,\"items\":[{\"id\":40,\"from_id\":-5,\"text\":\"Welcome\"}],\"groups\":[{\"gid\":5,\"name\":\"Club\"}]}");
		Bundle args = new Bundle();
		args.putCharSequence("title", "Rules");
		args.putInt("gid", 5);
		args.putInt("tid", 7);
		// The offset argument reaches board.getComments unchanged, as the last asserts check.
		args.putInt("offset", 40);
		Activity a = open("BoardTopicViewFragment", args);
		ListView list = find(a.getWindow().getDecorView(), ListView.class);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Club", text(list, 0));
		assertEquals("Rules", a.getTitle().toString());
		assertEquals("40", server.last("board.getComments").params.get("offset"));
		assertEquals("7", server.last("board.getComments").params.get("tid"));
	}

	// --- repost ---

	@Test
	public void repostGoesToTheWallWithItsComment() throws Exception {
		server.answer("wall.repost", "{\"success\":1,\"post_id\":50}");
		// entry(-4, 9) gives owner -4 and post 9, so the repost object must read wall-4_9: the
		// owner id with its sign, an underscore, then the post id.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepostActivity.class).putExtra("post", entry(-4, 9));
		Activity a = Robolectric.buildActivity(RepostActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.repost_text)).setText("Look");
		menu(a, R.id.repost_send);
		// The send finishes the activity; waiting on isFinishing keeps the server checks from
		// running before the request is made.
		waitFor(a::isFinishing);
		assertEquals("wall-4_9", server.last("wall.repost").params.get("object"));
		assertEquals("Look", server.last("wall.repost").params.get("message"));
	}

	// --- the composer and the uploader ---

	@Test
	public void postWithPhotoVideoAndPlaceGoesThroughTheUploader() throws Exception {
		// The same bytes go into the picked file and into the URL saveWallPhoto returns, so the
		// recorded upload can be compared byte for byte.
		byte[] png = png();
		// server.upload gives the URL that takes the file and answers with this JSON; its hash
		// must reach photos.saveWallPhoto.
		String uploadUrl = server.upload("{\"server\":9,\"photo\":\"[{}]\",\"hash\":\"h1\"}");
		server.answer("photos.getWallUploadServer", "{\"upload_url\":\"" + uploadUrl + "\"}")
				.answer("photos.saveWallPhoto", "[{\"pid\":77,\"owner_id\":1,\"aid\":-14,\"text\":\"\",\"created\":100,\"sizes\":[{\"src\":\"" + server.file("p.png", png) + "\",\"width\":4,\"height\":3,\"type\":\"m\"}]}]")
				.answer("wall.post", "{\"post_id\":42}");
		List<Intent> added = received("com.syvitix.androidnmw5.NEW_POST_ADDED");
		Activity a = Robolectric.buildActivity(NewPostActivity.class).setup().get();
		((EditText) a.findViewById(R.id.newpost_text)).setText("Holiday");

		menu(a, R.id.newpost_photo);
		// The photo item starts ImagePickerActivity for a result; receiveResult hands the temp
		// file's URI back to the composer as that picker's answer.
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(png))));
		menu(a, R.id.newpost_video);
		Intent videos = shadowOf(a).getNextStartedActivityForResult().intent;
		// The video picker is opened with a select extra; its result carries a VideoFile under
		// video.
		assertTrue(videos.hasExtra("select"));
		VideoFile vf = new VideoFile();
		vf.oid = 5;
		vf.vid = 6;
		vf.title = "Clip";
		shadowOf(a).receiveResult(videos, Activity.RESULT_OK, new Intent().putExtra("video", (android.os.Parcelable) vf));
		menu(a, R.id.newpost_place);
		GeoAttachment place = new GeoAttachment();
		place.lat = 59.5;
		place.lon = 30.25;
		// The place item's picker is answered with a GeoAttachment under point, without checking
		// which activity was started.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("point", (android.os.Parcelable) place));
		menu(a, R.id.newpost_send);

		// The send only queues work: nextService takes the UploaderService start the composer
		// made, and runUploader runs it.
		runUploader(nextService());
		waitFor(() -> added.size() == 1);
		// The order is fixed: upload server, file upload, save, then the post that uses the saved
		// photo.
		assertEquals(Arrays.asList("photos.getWallUploadServer", "upload", "photos.saveWallPhoto", "wall.post"), methods());
		// With no group owner involved, the upload server is asked with uid 1 rather than a gid.
		assertEquals("1", server.last("photos.getWallUploadServer").params.get("uid"));
		ApiServer.Upload up = server.uploads().get(0);
		assertEquals("photo", up.field);
		assertTrue(Arrays.equals(png, up.data));
		assertEquals("h1", server.last("photos.saveWallPhoto").params.get("hash"));
		ApiServer.Request post = server.last("wall.post");
		// Attachments are joined by commas: owner_id 1 and pid 77 from the save answer give
		// photo1_77, and the VideoFile's oid 5 and vid 6 give video5_6; the place goes as lat and
		// long instead.
		assertEquals("photo1_77,video5_6", post.params.get("attachments"));
		assertEquals("Holiday", post.params.get("message"));
		assertEquals("59.5", post.params.get("lat"));
		assertEquals("30.25", post.params.get("long"));
		NewsEntry e = added.get(0).getParcelableExtra("entry");
		assertEquals(42, e.postID);
		// The broadcast entry holds three attachments, the photo, the video and the place, though
		// only two went into the attachments parameter.
		assertEquals(3, e.attachments.size());
	}

	@Test
	public void singleWallPhotoIsPostedWithItsMediaID() throws Exception {
		String uploadUrl = server.upload("{\"server\":9,\"photo\":\"[{}]\",\"hash\":\"h2\"}");
		server.answer("photos.getWallUploadServer", "{\"upload_url\":\"" + uploadUrl + "\"}")
				.answer("photos.saveWallPhoto", "[{\"pid\":78,\"owner_id\":-3,\"aid\":-14,\"created\":100,\"sizes\":[]}]")
				.answer("wall.post", "{\"post_id\":44}");
		List<Intent> done = received(UploaderService.ACTION_UPLOAD_DONE);
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("owner_id", "-3");
		params.put("message", "Club news");
		// Started directly, without the composer: req_params supplies the wall owner and the
		// message.
		runUploader(new Intent(RuntimeEnvironment.getApplication(), UploaderService.class).putExtra("type", UploaderService.TYPE_WALL_PHOTO)
				.putExtra("file", Uri.fromFile(file(png())).toString()).putExtra("req_params", params));
		waitFor(() -> server.count("wall.post") == 1);
		// owner_id -3 is a group wall, so the upload server is asked with gid 3, the owner id
		// without its sign.
		assertEquals("3", server.last("photos.getWallUploadServer").params.get("gid"));
		// The save answer's owner_id -3 and pid 78 give photo-3_78.
		assertEquals("photo-3_78", server.last("wall.post").params.get("attachments"));
		assertEquals("Club news", server.last("wall.post").params.get("message"));
		// the posted photo is reported done, as a photo uploaded with "_nopost" is
		waitFor(() -> done.size() == 1);
		assertEquals(78, ((PhotoAttachment) done.get(0).getParcelableExtra("attachment")).pid);
	}

	@Test
	public void cancelOfASavedPhotoLeavesTheNextUploadAlone() throws Exception {
		String uploadUrl = server.upload("{\"server\":9,\"photo\":\"[{}]\",\"hash\":\"h3\"}");
		server.answer("photos.getWallUploadServer", "{\"upload_url\":\"" + uploadUrl + "\"}")
				.answer("photos.saveWallPhoto", "[{\"pid\":79,\"owner_id\":1,\"sizes\":[]}]");
		// Task 21 runs on the service's worker thread; it carries _nopost, and no wall.post answer
		// is scripted for this test.
		ServiceController<UploaderService> c = Robolectric.buildService(UploaderService.class, wallPhoto(21, "_nopost")).create().startCommand(0, 1);
		waitFor(() -> server.count("photos.saveWallPhoto") == 1);
		// Cancelling 21 after its save has already happened must not reach task 22, started next
		// on the same service.
		c.get().cancel(21);
		c.withIntent(wallPhoto(22, "_nopost")).startCommand(0, 2);
		waitFor(() -> UploaderService.currentInstance == null);
		// Both saves reached the server, so task 22 ran in full.
		assertEquals(2, server.count("photos.saveWallPhoto"));
	}

	@Test
	public void uploadRetriedByItsCallbackIsNotReportedFailed() throws Exception {
		String uploadUrl = server.upload("{\"server\":9,\"photo\":\"[{}]\",\"hash\":\"h4\"}");
		server.answer("photos.getWallUploadServer", "{\"upload_url\":\"" + uploadUrl + "\"}")
				.answer("photos.saveWallPhoto", "[{\"pid\":80,\"owner_id\":1,\"sizes\":[]}]");
		List<Intent> failed = received(UploaderService.ACTION_UPLOAD_FAILED);
		// Task 24 carries a message parameter, so it goes on to wall.post, while task 23 carries
		// _nopost.
		Intent second = wallPhoto(24, "message");
		ServiceController<UploaderService> c = Robolectric.buildService(UploaderService.class, wallPhoto(23, "_nopost")).create().startCommand(0, 1);
		c.withIntent(second).startCommand(0, 2);
		// wall.post has no answer yet: the callback gives it one and asks for the retry
		c.get().setCallbackForFile(second.getStringExtra("file"), new UploaderService.UploadCallback() {
			public void uploadDone(String id, Attachment result) {}
			public boolean uploadFailed() {
				server.answer("wall.post", "{\"post_id\":46}");
				return true;
			}
			public void setProgress(int progress, int max) {}
		});
		waitFor(() -> UploaderService.currentInstance == null);
		// Two wall.post calls: the first had no scripted answer and failed, and the retry after
		// the callback returned true got post 46.
		assertEquals(2, server.count("wall.post"));
		// A retry asked for by the callback counts as not failed, so no failure broadcast goes
		// out.
		assertEquals(0, failed.size());
	}

	@Test
	public void callbackIsSetAfterAMultiAttachPost() throws Exception {
		server.answer("wall.post", "{\"post_id\":47}");
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("owner_id", "1");
		// types holds one zero; the files entry Avideo5_6 must be posted as video5_6, without its
		// first character.
		Intent post = new Intent(RuntimeEnvironment.getApplication(), UploaderService.class).putExtra("multiattach", true)
				.putExtra("files", new String[]{"Avideo5_6"}).putExtra("types", new int[1]).putExtra("req_params", params);
		ServiceController<UploaderService> c = Robolectric.buildService(UploaderService.class, post).create().startCommand(0, 1);
		waitFor(() -> UploaderService.currentInstance == null);
		assertEquals("video5_6", server.last("wall.post").params.get("attachments"));
		// the finished multi-attach task, which has no file, is still the current one
		c.get().setCallbackForFile(Uri.fromFile(file(png())).toString(), null);
	}

	@Test
	public void uploadsStartedTogetherRunOneAfterTheOther() throws Exception {
		// The chat upload answers with a response field; messages.setChatPhoto then completes each
		// task.
		String uploadUrl = server.upload("{\"response\":\"f\"}");
		server.answer("photos.getChatUploadServer", "{\"upload_url\":\"" + uploadUrl + "\"}").answer("messages.setChatPhoto", "[{}]");
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("chat_id", "8");
		Intent[] two = new Intent[2];
		for (int i = 0; i < 2; i++) {
			two[i] = new Intent(RuntimeEnvironment.getApplication(), UploaderService.class).putExtra("new", true).putExtra("id", 25 + i)
					.putExtra("type", UploaderService.TYPE_CHAT_PHOTO).putExtra("file", Uri.fromFile(file(png())).toString()).putExtra("req_params", params);
		}
		// One service instance gets both starts directly, with start ids 1 and 2.
		UploaderService s = Robolectric.buildService(UploaderService.class).create().get();
		s.onStartCommand(two[0], 0, 1);
		s.onStartCommand(two[1], 0, 2);
		waitFor(() -> UploaderService.currentInstance == null);
		List<String> one = Arrays.asList("photos.getChatUploadServer", "upload", "messages.setChatPhoto");
		List<String> both = new ArrayList<String>(one);
		both.addAll(one);
		// The exact list, each task's three calls in one block, shows the second task began only
		// after the first had finished.
		assertEquals(both, methods());
	}

	@Test
	public void editIsSavedThroughTheUploader() throws Exception {
		// wall.edit answers with a bare 1.
		server.answer("wall.edit", "1");
		List<Intent> replaced = received("com.syvitix.androidnmw5.POST_REPLACED");
		List<Intent> elsewhere = receivedByAnotherApp("com.syvitix.androidnmw5.POST_REPLACED");
		NewsEntry e = entry(1, 30);
		e.text = "Old";
		e.displayablePreviewText = "Old";
		// The photo built here has 1 and 5 among its constructor arguments and must come back as
		// photo1_5 in the edit's attachments.
		e.attachments.add(new PhotoAttachment(new PhotoAttachment.Image[]{new PhotoAttachment.Image('m', "x", 4, 3)}, 1, 5, -7, "", 1, 0, ""));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class).putExtra("edit", (android.os.Parcelable) e);
		Activity a = Robolectric.buildActivity(NewPostActivity.class, intent).setup().get();
		EditText text = (EditText) a.findViewById(R.id.newpost_text);
		// Edit mode fills the text box from the entry's text.
		assertEquals("Old", text.getText().toString());
		text.setText("New");
		menu(a, R.id.newpost_send);

		runUploader(nextService());
		waitFor(() -> replaced.size() == 1);
		ApiServer.Request r = server.last("wall.edit");
		assertEquals("30", r.params.get("post_id"));
		assertEquals("New", r.params.get("message"));
		assertEquals("photo1_5", r.params.get("attachments"));
		NewsEntry got = replaced.get(0).getParcelableExtra("entry");
		assertEquals("New", got.text);
		// The preview text follows the new text, not the Old set on the entry before editing.
		assertEquals("New", String.valueOf(got.displayablePreviewText));
		assertEquals(1, got.attachments.size());
		// The replace broadcast stays inside the app: a receiver set up through
		// receivedByAnotherApp gets nothing.
		assertTrue(elsewhere.isEmpty());
	}

	@Test
	public void failedTextPostWaitsForItsRetry() throws Exception {
		// The first wall.post gets API error 10, which must leave the post in Global.errPosts and
		// post a notification.
		server.error("wall.post", 10, "Internal error");
		Activity a = Robolectric.buildActivity(NewPostActivity.class).setup().get();
		((EditText) a.findViewById(R.id.newpost_text)).setText("Hello");
		menu(a, R.id.newpost_send);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure shows up as a notification under id 200, polled until present.
		waitFor(() -> shadowOf(nm).getNotification(200) != null);
		assertEquals(1, Global.errPosts.size());

		// The good answer is scripted only now, after the first call has already failed.
		server.answer("wall.post", "{\"post_id\":43}");
		List<Intent> added = received("com.syvitix.androidnmw5.NEW_POST_ADDED");
		// Global.currentContext is pointed at the composer before the error screen for errPosts
		// entry 0 opens; its dialog is then found as the latest one.
		Global.currentContext = a;
		Robolectric.buildActivity(UploadErrorActivity.class, new Intent().putExtra("idx", 0)).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> added.size() == 1);
		assertEquals(2, server.count("wall.post"));
		assertEquals("Hello", server.last("wall.post").params.get("message"));
		// A successful retry removes the post from errPosts.
		assertEquals(0, Global.errPosts.size());
	}

	@Test
	public void failedSaveIsReportedAndNothingPosted() throws Exception {
		// null leaves the upload endpoint with no scripted JSON answer, and the upload URL is
		// built by hand from server.url().
		server.upload(null);
		server.answer("photos.getWallUploadServer", "{\"upload_url\":\"" + server.url() + "upload\"}");
		List<Intent> failed = received(UploaderService.ACTION_UPLOAD_FAILED);
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("owner_id", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploaderService.class).putExtra("new", true).putExtra("id", 12)
				.putExtra("type", UploaderService.TYPE_WALL_PHOTO).putExtra("file", Uri.fromFile(file(png())).toString()).putExtra("req_params", params);
		runUploader(intent);
		waitFor(() -> failed.size() == 1);
		// The failure broadcast names the task by the id it was started with.
		assertEquals(12, failed.get(0).getIntExtra("id", 0));
		// the upload server's error page is handed to the save call, which the stand-in refuses
		assertEquals(Arrays.asList("photos.getWallUploadServer", "upload", "photos.saveWallPhoto"), methods());
	}

	// --- the pickers ---

	@Test
	public void placeIsPickedWithATapOnTheMap() throws Exception {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		// The maps package is installed and both location permissions granted before the picker
		// starts, as geoPicker also does.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity a = Robolectric.buildActivity(SelectGeoPointActivity.class).setup().get();
		MapView map = find(a.getWindow().getDecorView(), MapView.class);
		// A 360 by 180 layout makes one pixel one degree in the expected result: x 270 is 90 past
		// the centre at 180, longitude 90, and y 45 is 45 below the top at latitude 90, latitude
		// 45.
		map.layout(0, 0, 360, 180);
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_UP is sent; the map must take it as the tap that places the point.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 270, 45, 0));
		View select = menuItemView(a);
		select.performClick();
		waitFor(a::isFinishing);
		GeoAttachment p = shadowOf(a).getResultIntent().getParcelableExtra("point");
		assertEquals(45.0, p.lat, 0.01);
		assertEquals(90.0, p.lon, 0.01);
	}

	@Test
	public void aFirstFixAfterATapKeepsTheTappedPlace() throws Exception {
		Activity a = geoPicker().get();
		MapView map = find(a.getWindow().getDecorView(), MapView.class);
		map.layout(0, 0, 360, 180);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 270, 45, 0));
		// A location update at 10, 20 arrives after the tap; the expected result is still 45, 90,
		// so it must not move a point already chosen.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(10);
		fix.setLongitude(20);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the main looper delivers the simulated location before the select click.
		shadowOf(Looper.getMainLooper()).idle();
		menuItemView(a).performClick();
		waitFor(a::isFinishing);
		GeoAttachment p = shadowOf(a).getResultIntent().getParcelableExtra("point");
		assertEquals(45.0, p.lat, 0.01);
		assertEquals(90.0, p.lon, 0.01);
	}

	@Test
	public void leavingThePlacePickerBeforeAFixStopsTheLocationUpdates() throws Exception {
		ActivityController<SelectGeoPointActivity> picker = geoPicker();
		LocationManager lm = (LocationManager) picker.get().getSystemService(Context.LOCATION_SERVICE);
		// Setting up the picker registers a location listener.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Pausing, stopping and destroying before any location arrives must unregister it.
		picker.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void imagePickerReturnsTheImageOrTheChosenEntry() throws Exception {
		ArrayList<String> custom = new ArrayList<String>(Arrays.asList("Open", "Delete"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class).putExtra("custom", custom);
		Activity a = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
		ListView list = find(a.getWindow().getDecorView(), ListView.class);
		// Position 0 must open the system chooser with ACTION_GET_CONTENT.
		list.performItemClick(null, 0, 0);
		Intent system = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
		shadowOf(a).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The picked URI comes back unchanged as the result data, with RESULT_OK.
		assertEquals("content://media/1", shadowOf(a).getResultIntent().getData().toString());

		Activity b = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
		// A second activity from the same intent; position 2 must end it with result code 1 and
		// option 1 instead of an image.
		find(b.getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 2);
		assertEquals(1, shadowOf(b).getResultCode());
		assertEquals(1, shadowOf(b).getResultIntent().getIntExtra("option", -1));
	}

	// --- helpers ---

	private static NewsEntry entry(int owner, int post) {
		// Owner and author get the same id, so both the owner_id and the wall object names use the
		// owner argument.
		NewsEntry e = new NewsEntry();
		e.ownerID = owner;
		e.userID = owner;
		e.postID = post;
		e.userName = "Ann Lee";
		e.text = "Hi";
		e.flags = 2;
		return e;
	}

	private static Activity open(String fragment, Bundle args) throws Exception {
		// FragmentWrapperActivity gets the fragment's class name under class and its arguments
		// under args.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class).putExtra("class", fragment).putExtra("args", args);
		Activity a = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
		// waitFor gets a condition that already holds, so it returns at its first check.
		waitFor(() -> true);
		return a;
	}

	/** The first line of the list's row at the adapter position. */
	private static String text(ListView list, int position) {
		// getView gets no recycled view, so a fresh row is built; each row layout used must have
		// android.R.id.text1.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}

	/** Builds the screen's options menu and picks the item, as a tap on it does. */
	static void menu(Activity a, int id) throws Exception {
		RoboMenu m = new RoboMenu(a);
		// Create, prepare and select run in the order the platform uses before an item can be
		// tapped.
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
		waitFor(() -> true);
	}

	/** The action view of the screen's only options menu item. */
	/** The place picker, with the maps app installed and location allowed. */
	private static ActivityController<SelectGeoPointActivity> geoPicker() {
		// The setup of placeIsPickedWithATapOnTheMap, returning the controller so a test can drive
		// the lifecycle.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		return Robolectric.buildActivity(SelectGeoPointActivity.class).setup();
	}

	private static View menuItemView(Activity a) {
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		// Only onCreatePanelMenu runs here, so item 0 is the first item as created; its action
		// view is what takes the tap.
		return m.getItem(0).getActionView();
	}

	private static List<Intent> received(String action) {
		final List<Intent> got = new ArrayList<Intent>();
		// The receiver, registered on VKApplication.context, adds each matching broadcast to the
		// returned list as it arrives; tests poll its size.
		VKApplication.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	/** A wall photo upload of a new image under the id to the user's own wall, with the parameter set. */
	private static Intent wallPhoto(int id, String param) throws Exception {
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("owner_id", "1");
		// The named parameter gets value 1 next to owner_id 1, as _nopost or message in the tests.
		params.put(param, "1");
		// Each call writes a new temp PNG, so two tasks never share the file URI that
		// setCallbackForFile matches on.
		return new Intent(RuntimeEnvironment.getApplication(), UploaderService.class).putExtra("new", true).putExtra("id", id)
				.putExtra("type", UploaderService.TYPE_WALL_PHOTO).putExtra("file", Uri.fromFile(file(png())).toString()).putExtra("req_params", params);
	}

	private static Intent nextService() {
		// Robolectric records the services the app starts instead of running them; this takes the
		// oldest one not yet taken.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploaderService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the service with the intent, as the platform does; its worker thread runs the task. */
	private static void runUploader(Intent intent) {
		// Each call builds a new service instance with start id 1; tests then wait on broadcasts,
		// counts or currentInstance for the worker.
		Robolectric.buildService(UploaderService.class, intent).create().startCommand(0, 1);
	}

	/** The methods the server got, without the sign-in. */
	private List<String> methods() {
		List<String> out = new ArrayList<String>();
		// The requests are taken in the order held, so the comparisons check order as well as
		// content.
		for (ApiServer.Request r : server.requests())
			out.add(r.method);
		return out;
	}

	/** A small PNG image, as a photo from the gallery. */
	private static byte[] png() throws Exception {
		// 4 by 3 pixels matches the width and height in the scripted photo size; the one coloured
		// pixel keeps the image from being all one colour.
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0xff8800);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static File file(byte[] data) throws Exception {
		// createTempFile gives a new name on each call.
		File f = File.createTempFile("photo", ".png");
		Files.write(f.toPath(), data);
		return f;
	}
}
