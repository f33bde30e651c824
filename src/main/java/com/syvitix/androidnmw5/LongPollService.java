/*
 * onStartCommand starts one background thread, and later starts reuse it. The thread first loads
 * the counters synchronously, then loops. Each pass asks the API for a poll server, key and ts
 * when it has none, polls that server with the current ts, and passes each update array to handle.
 * handle sets the static counters or sends broadcasts that require the app's ACCESS_DATA
 * permission. A "failed" reply or any exception clears the server, so the next pass fetches a new
 * one; after an exception the thread first waits 5 seconds. The loop ends when running becomes
 * false, the access token is cleared, or the thread is interrupted during that wait.
 */
package com.syvitix.androidnmw5;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While signed in: loads the counters, then long-polls the server's update channel
 * (messages.getLongPollServer gives its address, key and ts) and broadcasts what arrives.
 * Updates: [8, -uid] a friend came online, [9, -uid] went offline (USER_PRESENCE);
 * [100, notifications, friend requests] new counters (COUNTERS_UPDATED); [101] the friend list
 * changed (FRIEND_LIST_CHANGED).
 */
public class LongPollService extends Service {
	public static int numNotifications, numFriendRequests;
	private static LongPollService instance;
	/**
	 * volatile, so the loop thread sees the false written by onDestroy or logOut on another
	 * thread.
	 */
	private volatile boolean running;
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		// A later start command while the thread exists only refreshes instance.
		if (thread == null) {
			running = true;
			thread = new Thread(new Runnable() {
				public void run() {
					loop();
				}
			}, "longpoll");
			thread.start();
		}
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (thread != null) {
			// An interrupt ends the 5 s retry wait at once. A poll already running ends on its
			// own, and the loop then stops at its next check of running.
			thread.interrupt();
		}
		instance = null;
		super.onDestroy();
	}

	private void loop() {
		loadCounters();
		String server = null, key = null;
		long ts = 0;
		// A null token, for example after logOut, ends the loop at the next pass.
		while (running && Auth.accessToken != null) {
			try {
				if (server == null) {
					JSONObject r = new JSONObject(post(APIRequest.getServerURL() + "method/messages.getLongPollServer", "access_token=" + Auth.accessToken)).getJSONObject("response");
					server = r.getString("server");
					key = r.getString("key");
					ts = r.getLong("ts");
				}
				// The ts sent is the one from the last reply, so each poll asks only for newer
				// updates. The 40 s read timeout in post is longer than the wait given here.
				JSONObject r = new JSONObject(post("http://" + server + "?act=a_check&wait=25&key=" + key + "&ts=" + ts, ""));
				if (r.has("failed")) {
					server = null;
					continue;
				}
				ts = r.getLong("ts");
				JSONArray updates = r.getJSONArray("updates");
				for (int i = 0; i < updates.length(); i++) {
					handle(updates.getJSONArray(i));
				}
			} catch (Exception x) {
				Log.w("vk", "long poll", x);
				server = null;
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void handle(JSONArray u) throws Exception {
		switch (u.getInt(0)) {
			case 8:
			case 9:
				Intent intent = new Intent("com.syvitix.androidnmw5.USER_PRESENCE");
				// The update carries the user id negated, so it is negated back; for example, [8,
				// -42] broadcasts uid 42 with online 1.
				intent.putExtra("uid", -u.getInt(1));
				intent.putExtra("online", u.getInt(0) == 8 ? 1 : 0);
				sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
				break;
			case 100:
				numNotifications = u.getInt(1);
				// For example, [100, 3, 1] sets 3 notifications and 1 friend request.
				numFriendRequests = u.getInt(2);
				sendBroadcast(new Intent("com.syvitix.androidnmw5.COUNTERS_UPDATED"), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
				break;
			case 101:
				com.syvitix.androidnmw5.data.Friends.reload(true); // reloads the list, then sends FRIEND_LIST_CHANGED
				break;
		}
	}

	private void loadCounters() {
		new APIRequest("account.getCounters").handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				JSONObject c = root.optJSONObject("response");
				if (c != null) {
					// optInt gives 0 for a missing key, so an absent counter reads as zero. No
					// broadcast is sent when "response" is missing.
					numNotifications = c.optInt("notifications");
					numFriendRequests = c.optInt("friends");
					sendBroadcast(new Intent("com.syvitix.androidnmw5.COUNTERS_UPDATED"), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
				}
			}
		}).execSync();
	}

	private static String post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(40000);
			conn.setDoOutput(true);
			// The body is written even when it is empty; setDoOutput makes the request a POST.
			conn.getOutputStream().write(body.getBytes("UTF-8"));
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// read returns -1 at end of stream. The whole reply is gathered in memory and decoded
			// as UTF-8.
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			// Disconnects even when a write or read throws.
			conn.disconnect();
		}
	}

	/**
	 * Ends the session; blocks, so it runs off the UI thread. With fromServer the server ends it
	 * too.
	 */
	public static void logOut(boolean fromServer) {
		if (instance != null) {
			// stopSelf leads to onDestroy, which also clears running. Setting running here too
			// lets the loop stop at its next check without waiting for that.
			instance.stopSelf();
			instance.running = false;
		}
		if (fromServer) {
			new APIRequest("auth.logout").execSync();
		}
		Auth.clearSession(VKApplication.context);
		// Removes the stored username and user photo along with the session. commit writes at once
		// rather than in the background.
		VKApplication.context.getSharedPreferences((String) null, 0).edit().remove("username").remove("userphoto").commit();
		// The counters are reset without a broadcast.
		numNotifications = numFriendRequests = 0;
	}
}
