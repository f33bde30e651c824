/*
 * Sends the push service's unregister request as the library does, except that the app's
 * PendingIntent is made with FLAG_IMMUTABLE, where the library passed no flags.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the old C2DM client library, which no registry serves: only the member the app
 * calls. unregister() sends the push service's UNREGISTER request for this app, as the library
 * does; with no push service on the device, nothing answers it.
 */
public class C2DMessaging {
	public static void unregister(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		context.startService(intent);
	}
}
