/*
 * Feeds push intents to C2DMReceiver and checks what the NotificationManager shows. It expects the
 * message with its markup stripped, and a content intent that opens NotificationActivity, whose
 * dialog counts views in shared preferences. No notification is shown while the stored
 * do-not-disturb end lies in the future.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends ServerTest {

	private static Intent push(String message) {
		// Every push has the same title and link; only the message differs.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "News").putExtra("message", message).putExtra("link", "http://127.0.0.1/x");
	}

	private static NotificationManager notifications() {
		return (NotificationManager) VKApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aPushedTextShowsANotificationThatOpensItsText() throws Exception {
		new C2DMReceiver().onReceive(VKApplication.context, push("Hello <b>you</b>"));
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Hello you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The PendingIntent's saved intent is the one that tapping the notification would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());

		NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello you", shadowOf(dlg).getMessage().toString());
		// a dismissal counts a view; the third counts as opened
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The view counter's key uses the md5 of the raw message, tags included, not of the
		// stripped text that was shown.
		String key = "notify_" + APIRequest.md5("Hello <b>you</b>");
		assertEquals(1, a.getSharedPreferences((String) null, 0).getInt(key + "_vcount", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void doNotDisturbKeepsPushesOutOfTheStatusBar() throws Exception {
		// dnd_end one hour ahead suppresses the push. Setting it one millisecond in the past lets
		// the next push through.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putLong("dnd_end", System.currentTimeMillis() + 3600000).commit();
		new C2DMReceiver().onReceive(VKApplication.context, push("quiet"));
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putLong("dnd_end", System.currentTimeMillis() - 1).commit();
		new C2DMReceiver().onReceive(VKApplication.context, push("loud"));
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
	}
}
