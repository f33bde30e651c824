/*
 * Lets the user share a post. onCreate reads the entry from the intent; when "msg" is set on a
 * fresh start, it first opens the friend picker for a result. onActivityResult stores the chosen
 * friend, or closes the screen when the pick is cancelled. The send menu item calls send(), which
 * builds either messages.send to that friend or wall.repost. Both requests name the object from
 * objectID() and carry the typed text. On success the screen closes with RESULT_OK; on failure it
 * stays open and shows a toast.
 */
package com.syvitix.androidnmw5;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;

/**
 * Shares "post" (a NewsEntry: a wall post, or one made to hold a photo or a track) with an
 * optional comment: to the user's wall, or with "msg" as a message to a friend picked in
 * FriendsFragment's select mode.
 */
public class RepostActivity extends SherlockActivity {
	private static final int PICK_FRIEND = 1;
	private NewsEntry post;
	private UserProfile friend;
	private EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		post = getIntent().getParcelableExtra("post");
		setContentView(R.layout.repost);
		text = (EditText) findViewById(R.id.repost_text);
		setTitle(R.string.repost_title);
		// The savedInstanceState check keeps the picker from opening a second time when the
		// activity is recreated, for example after a rotation.
		if (getIntent().getBooleanExtra("msg", false) && savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putBoolean("select", true);
			Intent intent = new Intent(this, FragmentWrapperActivity.class);
			intent.putExtra("class", "FriendsFragment");
			intent.putExtra("args", args);
			startActivityForResult(intent, PICK_FRIEND);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PICK_FRIEND)
			return;
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		friend = data.getParcelableExtra("user");
		setTitle(friend.fullName);
	}

	/** The shared item's id: "wall5_7", or the photo, video or track the entry holds. */
	private String objectID() {
		// Only the first attachment decides the object. An audio attachment wins whatever the post
		// type; a photo counts only when type is 1. Example: a type 2 entry with no attachments,
		// ownerID -3 and postID 9, gives "video-3_9".
		Attachment a = post.attachments.isEmpty() ? null : post.attachments.get(0);
		if (a instanceof AudioAttachment)
			return "audio" + ((AudioAttachment) a).oid + "_" + ((AudioAttachment) a).aid;
		if (a instanceof PhotoAttachment && post.type == 1)
			return "photo" + ((PhotoAttachment) a).oid + "_" + ((PhotoAttachment) a).pid;
		if (post.type == 2)
			return "video" + post.ownerID + "_" + post.postID;
		return "wall" + post.ownerID + "_" + post.postID;
	}

	private void send() {
		APIRequest req;
		if (getIntent().getBooleanExtra("msg", false)) {
			// In message mode a tap on send does nothing until a friend has been picked, and it
			// shows no hint.
			if (friend == null)
				return;
			req = new APIRequest("messages.send").param("uid", friend.uid).param("attachment", objectID());
		} else {
			req = new APIRequest("wall.repost").param("object", objectID());
		}
		// The comment text goes with either request, so an empty field is sent as an empty message
		// string.
		req.param("message", text.getText().toString()).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				Toast.makeText(RepostActivity.this, R.string.repost_done, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(RepostActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.repost_send, 0, R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.repost_send)
			send();
		return true;
	}
}
