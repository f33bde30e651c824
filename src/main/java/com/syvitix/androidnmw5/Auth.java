package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session: the access token that APIRequest sends and the user id kept in
 * Global.uid, stored in the preferences "auth".
 */
public class Auth {
	public static String accessToken;

	public static boolean restoreSession(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("auth", 0);
		accessToken = prefs.getString("token", null);
		Global.uid = prefs.getInt("uid", 0);
		return accessToken != null;
	}

	public static void setSession(Context ctx, String token, int uid) {
		accessToken = token;
		Global.uid = uid;
		ctx.getSharedPreferences("auth", 0).edit().putString("token", token).putInt("uid", uid).commit();
	}

	public static void clearSession(Context ctx) {
		accessToken = null;
		Global.uid = 0;
		ctx.getSharedPreferences("auth", 0).edit().clear().commit();
	}
}
