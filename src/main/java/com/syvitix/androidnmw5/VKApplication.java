/*
 * Runs once per process before any activity, keeping the application context in a static field and
 * initialising Global with it.
 */
package com.syvitix.androidnmw5;

import android.app.Application;
import android.content.Context;

public class VKApplication extends Application {
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		Global.init(context);
	}
}
