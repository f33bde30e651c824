/*
 * Holds the session in static fields and mirrors it in the "auth" preferences. restoreSession
 * loads it at start, signIn gets a new one from the server's token endpoint and stores it through
 * setSession, and clearSession removes it. APIRequest appends accessToken to every call. The same
 * preferences also hold the contacts-sync option.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session: the access token that APIRequest sends and the user id kept in
 * Global.uid, stored in the preferences "auth".
 */
public class Auth {
	/**
	 * Null when signed out; APIRequest then sends no token.
	 */
	public static String accessToken;

	public static boolean restoreSession(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("auth", 0);
		// A missing token leaves accessToken null and the result false; a missing uid gives 0.
		accessToken = prefs.getString("token", null);
		Global.uid = prefs.getInt("uid", 0);
		return accessToken != null;
	}

	public static void setSession(Context ctx, String token, int uid) {
		accessToken = token;
		Global.uid = uid;
		// commit writes synchronously, so the session is on disk when this returns.
		ctx.getSharedPreferences("auth", 0).edit().putString("token", token).putInt("uid", uid).commit();
	}

	/**
	 * Signs in at the API server's token endpoint and stores the session; false when the server
	 * refuses the login and password.
	 */
	public static boolean signIn(Context ctx, String login, String password) throws IOException, JSONException {
		// A form body with grant_type password, username and password.
		String body = "grant_type=password&username=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		// The endpoint is the server URL followed by "token".
		HttpURLConnection conn = (HttpURLConnection) new URL(APIRequest.getServerURL() + "token").openConnection();
		try {
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// For statuses of 400 and up, the error stream is read, so a refusal's JSON is still
			// parsed.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			JSONObject resp = new JSONObject(buf.toString("UTF-8"));
			// A reply without access_token counts as a refused login; a reply that is not JSON
			// throws JSONException.
			if (!resp.has("access_token")) {
				return false;
			}
			// user_id must be present, or getInt throws.
			setSession(ctx, resp.getString("access_token"), resp.getInt("user_id"));
			return true;
		} finally {
			conn.disconnect();
		}
	}

	/** The contacts-sync option: 0 all, 1 existing, 2 off. */
	public static int getCurrentSyncOption(Context ctx) {
		// With nothing stored, sync is off (2).
		return ctx.getSharedPreferences("auth", 0).getInt("sync", 2);
	}

	public static void setSyncOption(Context ctx, int option) {
		ctx.getSharedPreferences("auth", 0).edit().putInt("sync", option).commit();
	}

	public static void clearSession(Context ctx) {
		accessToken = null;
		Global.uid = 0;
		// The sync option is kept across sign-outs.
		ctx.getSharedPreferences("auth", 0).edit().remove("token").remove("uid").commit();
	}
}
