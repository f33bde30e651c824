/*
 * Drives the messaging screens and the message store against the scripted API server from
 * ServerTest. Each test queues canned replies with server.answer before opening any screen. It
 * then opens an activity through Robolectric and polls with waitFor until the expected request or
 * adapter state appears. Finally it checks the request parameters and what the views or Messages
 * return. SYNC and HISTORY are reply bodies, and user, openChat and shows are shared helpers. The
 * last two tests skip the UI and write to Messages directly through AddMessageAction.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidnmw5.cache.AddMessageAction;
import com.syvitix.androidnmw5.data.Messages;
import com.syvitix.androidnmw5.ui.DialogEntryView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MessagesTest extends ServerTest {
	/**
	 * Reply for execute.syncMessagesState: msgs starts with a count (2) and then the rows. Row 305
	 * carries chat_id and a title, so it is a group chat listed under that title. Row 402 from uid
	 * 2 is unread (read_state 0) and has the later date, so it must come first. Only uid 2 is in
	 * users, and it supplies the full name row 0 is checked against.
	 */
	private static final String SYNC = "{\"msgs\":[2,{\"mid\":305,\"uid\":3,\"chat_id\":7,\"title\":\"Weekend trip\",\"from_id\":3,\"date\":1765717200,\"read_state\":1,\"body\":\"I booked the cabin\"},"
			+ "{\"mid\":402,\"uid\":2,\"from_id\":2,\"date\":1765803600,\"read_state\":0,\"body\":\"See you at six?\"}],"
			+ "\"users\":[{\"uid\":2,\"first_name\":\"Sam\",\"last_name\":\"Reed\",\"photo_rec\":\"\",\"is_friend\":1,\"sex\":2}]}";
	/**
	 * Reply for messages.getHistory in the same count-first form. Row 402 is the unread incoming
	 * one. Row 401 has out 1 and from_id 1, so it is the user's own message and must not be marked
	 * read.
	 */
	private static final String HISTORY = "[2,{\"mid\":402,\"uid\":2,\"from_id\":2,\"date\":1765803600,\"read_state\":0,\"body\":\"See you at six?\"},"
			+ "{\"mid\":401,\"uid\":2,\"from_id\":1,\"out\":1,\"date\":1765800000,\"read_state\":1,\"body\":\"Dinner tonight?\"}]";

	/**
	 * Bare profile for the participant picker result: only uid and the names are set, with
	 * firstName and fullName equal.
	 */
	private static UserProfile user(int uid, String first) {
		UserProfile p = new UserProfile();
		p.uid = uid;
		p.firstName = first;
		p.fullName = first;
		return p;
	}

	/**
	 * Opens ChatFragment the way the app wraps fragments: the fragment name goes in the "class"
	 * extra and its arguments bundle in "args", with the peer under "id". setup and visible run
	 * the whole lifecycle, so the chat loads its history before this returns the activity.
	 */
	private static Activity openChat(int peer) {
		android.os.Bundle args = new android.os.Bundle();
		args.putInt("id", peer);
		args.putString("title", "Sam Reed");
		Intent intent = new Intent(VKApplication.context, FragmentWrapperActivity.class).putExtra("class", "ChatFragment").putExtra("args", args);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().visible().get();
	}

	/** Whether a TextView in v's tree shows the text. */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// The loop condition doubles as the ViewGroup check, so a leaf view ends the loop at once.
		// The search is depth-first and returns at the first match.
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void dialogsFromTheMenuNewestFirstAndOpen() throws Exception {
		// Only the sync call is answered. The list must settle at two rows: row 0 is the newer
		// unread dialog with uid 2, and row 1 is the group chat shown by its title.
		server.answer("execute.syncMessagesState", SYNC);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "DialogsFragment");
		final ListView list = find(main.findViewById(R.id.main_content), ListView.class);
		waitFor(() -> list.getAdapter().getCount() == 2);
		DialogEntry first = (DialogEntry) list.getAdapter().getItem(0);
		assertEquals("Sam Reed", first.profile.fullName);
		assertFalse(first.lastMessage.readState);
		assertEquals("Weekend trip", ((DialogEntry) list.getAdapter().getItem(1)).profile.fullName);
		assertNotNull(find(list, DialogEntryView.class));
		// Clicking position 0 with a null view still opens that dialog; the started intent carries
		// peer 2 under args "id".
		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals("ChatFragment", chat.getStringExtra("class"));
		assertEquals(2, chat.getBundleExtra("args").getInt("id"));
	}

	@Test
	public void historyShownAndMarkedRead() throws Exception {
		server.answer("messages.getHistory", HISTORY);
		Activity a = openChat(2);
		// Opening the chat reads the history and marks only the unread incoming mid 402 as read,
		// never the outgoing 401. Idling the main looper lets posted list updates run before the
		// rows are searched.
		waitFor(() -> server.count("messages.markAsRead") == 1);
		assertEquals("402", server.last("messages.markAsRead").params.get("mids"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View content = a.findViewById(R.id.fragment_wrapper);
		assertTrue(shows(content, "Dinner tonight?"));
		assertTrue(shows(content, "See you at six?"));
	}

	@Test
	public void textSent() throws Exception {
		// "[0]" is an empty history with count zero, and messages.send answers the new mid; answer
		// returns the server, so calls chain.
		server.answer("messages.getHistory", "[0]").answer("messages.send", "403");
		Activity a = openChat(2);
		((EditText) a.findViewById(R.id.chat_edit)).setText("On my way");
		a.findViewById(R.id.chat_send).performClick();
		// The send request carries the peer as uid and the typed text as message. After the looper
		// idles, the sent text is also shown in the chat.
		waitFor(() -> server.count("messages.send") == 1);
		assertEquals("On my way", server.last("messages.send").params.get("message"));
		assertEquals("2", server.last("messages.send").params.get("uid"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shows(a.findViewById(R.id.fragment_wrapper), "On my way"));
	}

	@Test
	public void newChatCreatedAndOpened() throws Exception {
		// An empty sync leaves the dialog list without rows, and messages.createChat answers chat
		// id 8.
		server.answer("execute.syncMessagesState", "{\"msgs\":[0],\"users\":[]}").answer("messages.createChat", "8");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "DialogsFragment");
		// New conversation first starts CreateChatFragment for a result. Answering it with result
		// code 1 leads to a second pick whose args have chat set to true.
		shadowOf(main).clickMenuItem(R.id.new_conversation);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("CreateChatFragment", pick.intent.getStringExtra("class"));
		shadowOf(main).receiveResult(pick.intent, 1, null);
		pick = shadowOf(main).getNextStartedActivityForResult();
		assertTrue(pick.intent.getBundleExtra("args").getBoolean("chat"));
		ArrayList<UserProfile> users = new ArrayList<UserProfile>();
		users.add(user(2, "Sam"));
		users.add(user(3, "Kim"));
		// Returning uids 2 and 3 under "users" must produce a createChat request with uids "2,3",
		// comma-joined in list order.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("users", users));
		waitFor(() -> server.count("messages.createChat") == 1);
		assertEquals("2,3", server.last("messages.createChat").params.get("uids"));
		// The one-slot array lets the lambda keep the intent across polls. Other started
		// activities are drained and skipped until a ChatFragment intent appears.
		final Intent[] chat = {null};
		waitFor(() -> {
			Intent i = shadowOf(main).getNextStartedActivity();
			if (i != null && "ChatFragment".equals(i.getStringExtra("class"))) {
				chat[0] = i;
			}
			return chat[0] != null;
		});
		// The reply's chat id 8 comes back as peer id 2000000008, that is, 2000000000 added to it.
		assertEquals(2000000008, chat[0].getBundleExtra("args").getInt("id"));
	}

	@Test
	public void photoSentThroughTheUploader() throws Exception {
		server.answer("messages.getHistory", "[0]").answer("messages.send", "404");
		// server.file serves the given bytes at a URL, which becomes upload_url. The upload
		// answers server, photo and hash, and saveMessagesPhoto answers photo 320 of owner 1.
		server.answer("photos.getMessagesUploadServer", "{\"upload_url\":\"" + server.file("upload", "{\"server\":7,\"photo\":\"p\",\"hash\":\"h\"}".getBytes()) + "\"}");
		server.answer("photos.saveMessagesPhoto", "[{\"pid\":320,\"owner_id\":1,\"sizes\":[{\"type\":\"x\",\"src\":\"http://h/p.png\",\"width\":604,\"height\":453}]}]");
		Activity a = openChat(2);
		shadowOf(a).clickMenuItem(R.id.chat_photo);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// A real 8x6 PNG written to the cache dir is returned as the picked image's Uri.
		File f = new File(VKApplication.context.getCacheDir(), "up.png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The pick starts UploaderService, with type 5 in its intent, rather than uploading in the
		// activity. The test builds the service and starts it by hand with start id 1.
		Intent upload = shadowOf(a).getNextStartedService();
		assertEquals(5, upload.getIntExtra("type", 0));
		Robolectric.buildService(UploaderService.class, upload).create().startCommand(0, 1);
		waitFor(() -> server.count("messages.send") == 1);
		// The saved photo is attached as "photo" + owner_id + "_" + pid, here photo1_320. Once
		// sent, peer 2's history holds just mid 404 with that one attachment.
		assertEquals("photo1_320", server.last("messages.send").params.get("attachment"));
		waitFor(() -> Messages.getHistory(2, 0, 10).size() == 1 && Messages.getHistory(2, 0, 10).get(0).id == 404);
		assertEquals(1, Messages.getHistory(2, 0, 10).get(0).attachments.size());
	}

	/**
	 * Serialized bytes of an attachment, so the stored and read-back copies can be compared
	 * exactly.
	 */
	private static byte[] bytes(Attachment a) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		a.serialize(new DataOutputStream(b));
		return b.toByteArray();
	}

	@Test
	public void messageRowReadsBackEqual() throws Exception {
		// One incoming message with a single photo attachment and a single forwarded message.
		Message m = new Message(new JSONObject("{\"mid\":900,\"uid\":9,\"from_id\":9,\"date\":1765800000,\"body\":\"Look\",\"attachments\":[{\"type\":\"photo\",\"photo\":{\"pid\":5,\"owner_id\":9,"
				+ "\"sizes\":[{\"type\":\"x\",\"src\":\"http://h/p.png\",\"width\":604,\"height\":453}]}}],\"fwd_messages\":[{\"uid\":3,\"date\":1765700000,\"body\":\"Old news\"}]}"));
		// userName is not in the JSON, so it is set by hand to check that it is stored. The extra
		// null attachment makes the list two long, yet the read-back copy must have one entry, so
		// a null attachment never comes back.
		m.fwdMessages.get(0).userName = "Kim Lane";
		m.attachments.add(null);
		Messages.apply(new AddMessageAction(m));
		final ArrayList<Message> back = new ArrayList<Message>();
		// addAll returns false while the history is still empty, which keeps waitFor polling until
		// the write lands. read_state is absent from the JSON and must read back as false.
		waitFor(() -> back.addAll(Messages.getHistory(9, 0, 10)));
		Message r = back.get(0);
		assertEquals(900, r.id);
		assertEquals("Look", r.text);
		assertEquals(m.time, r.time);
		assertFalse(r.readState);
		assertEquals(1, r.attachments.size());
		assertArrayEquals(bytes(m.attachments.get(0)), bytes(r.attachments.get(0)));
		Message.FwdMessage f = r.fwdMessages.get(0);
		assertEquals("Old news", f.text);
		assertEquals("Kim Lane", f.userName);
		assertEquals(3, f.sender);
		assertEquals(m.fwdMessages.get(0).time, f.time);
	}

	@Test
	public void dialogsNewestFirstOnePerPeer() throws Exception {
		// Peer 12 gets rows at dates 100 and 200, and peer 13 one row at 300. getDialogs must give
		// one entry per peer holding its newest message, newest first: 802 (date 300), then 803
		// (date 200). Row 801 is hidden behind 803.
		String[] rows = {"{\"mid\":801,\"uid\":12,\"date\":100,\"body\":\"a\"}", "{\"mid\":802,\"uid\":13,\"date\":300,\"body\":\"b\"}", "{\"mid\":803,\"uid\":12,\"date\":200,\"body\":\"c\"}"};
		for (String row : rows) {
			Messages.apply(new AddMessageAction(new Message(new JSONObject(row))));
		}
		// Reads the dialogs only after both of peer 12's rows are stored.
		waitFor(() -> Messages.getHistory(12, 0, 10).size() == 2);
		ArrayList<DialogEntry> d = Messages.getDialogs();
		assertEquals(2, d.size());
		assertEquals(802, d.get(0).lastMessage.id);
		assertEquals(803, d.get(1).lastMessage.id);
	}
}
