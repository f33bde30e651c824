/*
 * Collects the post's text, media and place, then either sends it at once or hands it to
 * UploaderService. files and attachments share their "A" keys, so the service can match each kept
 * or picked media item to its Attachment; picked photos are only Uri strings. Every added item
 * puts a label in attachList, while the place is held apart in point. send reads all of this, and
 * for an edit it splits the old attachments into those passed back with keys and those kept.
 */
package com.syvitix.androidnmw5;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.api.VideoFile;
import com.syvitix.androidnmw5.cache.UserWallCache;
import com.syvitix.androidnmw5.data.Posts;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Writes a post on the user's wall: text, photos (ImagePickerActivity), videos (VideoListActivity
 * in select mode) and a place (SelectGeoPointActivity). Posts with photos or videos, and every
 * edit ("edit", the NewsEntry), go to UploaderService as one multiattach task; a text post is sent
 * here and, if that fails, kept in Global.errPosts behind notification 200.
 */
public class NewPostActivity extends SherlockActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the pickers' results apart
	 * by them.
	 */
	private static final int PICK_PHOTO = 1, PICK_VIDEO = 2, PICK_PLACE = 3;
	/** The service's files: picked image Uris, and "A"+media id for videos and kept media. */
	private ArrayList<String> files = new ArrayList<String>();
	/**
	 * Keyed like files, so each media key in files finds its Attachment; picked photos have no
	 * entry.
	 */
	private HashMap<String, Attachment> attachments = new HashMap<String, Attachment>();
	private GeoAttachment point;
	private NewsEntry edit;
	private EditText text;
	private LinearLayout attachList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_post);
		text = (EditText) findViewById(R.id.newpost_text);
		attachList = (LinearLayout) findViewById(R.id.newpost_attachments);
		edit = getIntent().getParcelableExtra("edit");
		setTitle(edit == null ? R.string.new_post : R.string.newpost_edit);
		if (edit != null) {
			text.setText(Global.replaceMentions(edit.text));
			for (Attachment a : edit.attachments) {
				if (a instanceof PhotoAttachment)
					addMedia("photo" + ((PhotoAttachment) a).oid + "_" + ((PhotoAttachment) a).pid, a, R.string.photo);
				else if (a instanceof VideoAttachment)
					addMedia("video" + ((VideoAttachment) a).oid + "_" + ((VideoAttachment) a).vid, a, R.string.video);
				else if (a instanceof AudioAttachment)
					addMedia("audio" + ((AudioAttachment) a).oid + "_" + ((AudioAttachment) a).aid, a, R.string.newpost_audio);
				else if (a instanceof GeoAttachment)
					setPoint((GeoAttachment) a);
			}
		}
	}

	private void addMedia(String id, Attachment a, int label) {
		files.add("A" + id);
		attachments.put("A" + id, a);
		addLabel(label);
	}

	private void addLabel(int label) {
		TextView tv = new TextView(this);
		tv.setText(label);
		attachList.addView(tv);
	}

	private void setPoint(GeoAttachment p) {
		// Only the first place adds a label; a later one replaces point without adding a second
		// label.
		if (point == null)
			addLabel(R.string.newpost_place);
		point = p;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, or one that returns no data, changes nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == PICK_PHOTO && data.getData() != null) {
			files.add(data.getData().toString());
			addLabel(R.string.photo);
		}
		if (requestCode == PICK_VIDEO) {
			VideoFile vf = data.getParcelableExtra("video");
			addMedia("video" + vf.oid + "_" + vf.vid, new VideoAttachment(vf), R.string.video);
		}
		if (requestCode == PICK_PLACE)
			setPoint(data.getParcelableExtra("point"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.newpost_photo, 0, R.string.photo);
		menu.add(0, R.id.newpost_video, 0, R.string.video);
		menu.add(0, R.id.newpost_place, 0, R.string.newpost_place);
		menu.add(0, R.id.newpost_send, 0, R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.newpost_photo)
			startActivityForResult(new Intent(this, ImagePickerActivity.class), PICK_PHOTO);
		if (item.getItemId() == R.id.newpost_video)
			startActivityForResult(new Intent(this, VideoListActivity.class).putExtra("select", true), PICK_VIDEO);
		if (item.getItemId() == R.id.newpost_place)
			startActivityForResult(new Intent(this, SelectGeoPointActivity.class), PICK_PLACE);
		if (item.getItemId() == R.id.newpost_send)
			send();
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	private void send() {
		String message = text.getText().toString();
		// A post with only whitespace, nothing attached and no place is not sent.
		if (message.trim().length() == 0 && files.isEmpty() && point == null)
			return;
		HashMap<String, String> params = new HashMap<String, String>();
		// A new post goes to the intent's uid, or else to the user's own wall; an edit keeps the
		// original owner.
		params.put("owner_id", Integer.toString(edit == null ? getIntent().getIntExtra("uid", Global.uid) : edit.ownerID));
		params.put("message", message);
		if (point != null) {
			params.put("lat", Double.toString(point.lat));
			params.put("long", Double.toString(point.lon));
		}
		// Only a new post with no files is sent from here. An edit always goes through the
		// service, even with no files.
		if (edit == null && files.isEmpty()) {
			new PendingPost(params).post();
			finish();
			return;
		}
		Intent intent = new Intent(this, UploaderService.class);
		intent.putExtra("multiattach", true);
		intent.putExtra("files", files.toArray(new String[0]));
		// One zero for each file.
		intent.putExtra("types", new int[files.size()]);
		intent.putExtra("attachments", attachments);
		if (edit != null) {
			params.put("_edit", "1");
			params.put("post_id", Integer.toString(edit.postID));
			// the service adds the media it is given back after the kept attachments
			ArrayList<Attachment> kept = new ArrayList<Attachment>();
			for (Attachment a : edit.attachments) {
				// Media loaded in onCreate are all values of attachments, so kept holds only what
				// has no key, such as the place. containsValue compares with equals.
				if (!attachments.containsValue(a))
					kept.add(a);
			}
			// This replaces the list of the entry read from the intent, which is the object the
			// service receives as info.
			edit.attachments = kept;
			intent.putExtra("info", edit);
		}
		intent.putExtra("req_params", params);
		startService(intent);
		finish();
	}

	/**
	 * A text post sent as wall.post; on success it is NEW_POST_ADDED, on failure it waits in
	 * Global.errPosts, and notification 200 opens UploadErrorActivity to retry or drop it.
	 */
	public static class PendingPost {
		private final HashMap<String, String> params;

		public PendingPost(HashMap<String, String> params) {
			this.params = params;
		}

		public void post() {
			APIRequest req = new APIRequest("wall.post");
			// Every param becomes a request parameter, including lat and long when they are set.
			for (String k : params.keySet())
				req.param(k, params.get(k));
			req.handler(new APIRequest.APIHandler() {
				@Override
				public void success(JSONObject root) {
					Context ctx = VKApplication.context;
					SharedPreferences prefs = ctx.getSharedPreferences((String) null, 0);
					NewsEntry e = new NewsEntry();
					e.postID = root.optJSONObject("response").optInt("post_id");
					// owner_id was written from an int in send, so parsing it back can't fail for
					// a post built there.
					e.ownerID = e.userID = Integer.parseInt(params.get("owner_id"));
					e.text = params.get("message");
					e.displayablePreviewText = Global.replaceMentions(e.text);
					// The local clock plus Global.timeDiff, the same shift that parsed entries
					// apply to server dates.
					e.time_l = (int) (System.currentTimeMillis() / 1000L) + Global.timeDiff;
					e.time = Global.langDate(ctx.getResources(), e.time_l);
					e.userName = prefs.getString("username", "");
					e.userPhotoURL = prefs.getString("userphoto", "");
					// 66 is 64|2 in NewsEntry's flags: can delete and can comment.
					e.flags = 66;
					if (params.containsKey("lat")) {
						GeoAttachment gp = new GeoAttachment();
						gp.lat = Double.parseDouble(params.get("lat"));
						gp.lon = Double.parseDouble(params.get("long"));
						e.attachments.add(gp);
					}
					// Receivers need the ACCESS_DATA permission to get the new entry.
					ctx.sendBroadcast(new Intent(Posts.ACTION_NEW_POST_BROADCAST).putExtra("entry", e), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
					if (e.ownerID == Global.uid)
						UserWallCache.add(e, ctx);
				}

				@Override
				public void fail(int ecode, String emsg) {
					Context ctx = VKApplication.context;
					Global.errPosts.add(PendingPost.this);
					// idx is the post's place in Global.errPosts, the last one just added.
					Intent intent = new Intent(ctx, UploadErrorActivity.class).putExtra("idx", Global.errPosts.size() - 1);
					Notification n = new Notification(android.R.drawable.stat_notify_error, ctx.getString(R.string.uploading_photo_err), System.currentTimeMillis());
					// The fixed request code 200 with FLAG_UPDATE_CURRENT makes a later failure
					// reuse the same PendingIntent with the newest idx, and notify(200) replaces
					// the notification already shown.
					n.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), ctx.getString(R.string.newpost_failed),
							PendingIntent.getActivity(ctx, 200, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					n.flags |= Notification.FLAG_AUTO_CANCEL;
					((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(200, n);
				}
			}).exec();
		}
	}
}
