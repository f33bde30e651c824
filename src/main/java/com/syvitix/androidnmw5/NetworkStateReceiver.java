/*
 * Caches whether a network is connected and whether it is mobile, refreshed on each connectivity
 * broadcast. If no broadcast has come yet, the static getters read the system state once through
 * VKApplication.context, and after that they return the cached values.
 */
package com.syvitix.androidnmw5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the network state from the connectivity broadcast.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private static boolean known, connected, mobile;

	@Override
	public void onReceive(Context context, Intent intent) {
		update(context);
	}

	private static void update(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		connected = info != null && info.isConnected();
		// mobile is false whenever there is no connection, so isMobile being true implies
		// isConnected.
		mobile = connected && info.getType() == ConnectivityManager.TYPE_MOBILE;
		known = true;
	}

	public static boolean isConnected() {
		if (!known) {
			update(VKApplication.context);
		}
		return connected;
	}

	public static boolean isMobile() {
		if (!known) {
			update(VKApplication.context);
		}
		return mobile;
	}
}
