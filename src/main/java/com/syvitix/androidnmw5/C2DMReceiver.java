/*
 * Turns a push broadcast with a "message" extra into a status-bar notification. It drops the push
 * while the "dnd_end" preference lies in the future. The message text keys the notification id and
 * the PendingIntent request code, so a repeat replaces the earlier one. Every broadcast is first
 * appended to push.log in the app's files through log.
 */
package com.syvitix.androidnmw5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * Receives push messages and shows each in the status bar, unless do-not-disturb is on; a tap
 * opens NotificationActivity with its "title", "message" and "link".
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// Logged before any check, so dropped pushes also appear in the log.
		log("Received " + intent.getExtras());
		// dnd_end is a time in milliseconds; while it is later than now, nothing is shown.
		if (message == null || PreferenceManager.getDefaultSharedPreferences(context).getLong("dnd_end", 0) > System.currentTimeMillis()) {
			return;
		}
		String title = intent.hasExtra("title") ? intent.getStringExtra("title") : context.getString(R.string.notification);
		Intent open = new Intent(context, NotificationActivity.class);
		open.putExtra("title", title);
		open.putExtra("message", message);
		if (intent.hasExtra("link")) {
			open.putExtra("link", intent.getStringExtra("link"));
		}
		// The same text gives the same id, which replaces the old notification. Reusing the
		// request code lets FLAG_UPDATE_CURRENT refresh the intent's extras.
		int id = message.hashCode();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		// From API 26 a notification needs a channel; creating the "push" channel on every push is
		// allowed.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.sett_push), NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, "push");
		} else {
			b = new Notification.Builder(context);
		}
		// The message may carry HTML markup, which fromHtml renders as styled text.
		b.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(Html.fromHtml(message))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		nm.notify(id, b.build());
	}

	/** Appends a line to the push log in the app's files. */
	public static synchronized void log(String msg) {
		try {
			// true opens the file for appending.
			FileWriter w = new FileWriter(new File(VKApplication.context.getFilesDir(), "push.log"), true);
			w.write(new Date() + " " + msg + "\n");
			w.close();
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
}
