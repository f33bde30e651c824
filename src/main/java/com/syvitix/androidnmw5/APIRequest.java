/*
 * Makes one POST call to the API server and hands its reply to a handler. Callers chain param,
 * handler, forceHTTPS and wrapProgress, then call exec or execSync. Both paths run run(), which
 * posts the form, reads the JSON, turns exceptions and the server's error object into an
 * ErrorResponse, and otherwise passes the root to parse. invokeCallback then reports the result to
 * the handler, either on the worker thread or posted to the main looper. cancel sets a flag that
 * suppresses the callback and dismisses the progress dialog.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call of the API server: POST {server}/method/{method} with the parameters and the session's
 * access_token, answered by {"response": ...} or {"error": {"error_code", "error_msg"}}.
 * The server's address is the preference "api_server", by default R.string.api_server.
 */
public class APIRequest {

	/**
	 * success gets the non-error result of parse; fail does nothing unless overridden.
	 */
	public static abstract class APIHandler {
		public abstract void success(JSONObject root);
		public void fail(int ecode, String emsg) {
		}
	}

	/**
	 * errorCode is -1 for failures before any reply; otherwise it is the server's code.
	 */
	public static class ErrorResponse {
		public int errorCode;
		public String errorMessage;
		public ErrorResponse(int code, String msg) {
			errorCode = code;
			errorMessage = msg;
		}
	}

	/**
	 * Posts runnables to the main thread, for callbacks and for dismissing the dialog.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * LinkedHashMap keeps the body's pairs in the order param was called.
	 */
	protected Map<String, String> params = new LinkedHashMap<String, String>();
	private String method;
	private APIHandler handler;
	private boolean https;
	/**
	 * volatile because cancel runs on one thread while the worker or a posted runnable reads the
	 * flag.
	 */
	private volatile boolean canceled;
	private ProgressDialog progress;
	private Context progressContext;

	public APIRequest(String method) {
		this.method = method;
	}

	/**
	 * A null value is dropped, so that key is not sent at all.
	 */
	public APIRequest param(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
		return this;
	}

	public APIRequest param(String key, int value) {
		return param(key, Integer.toString(value));
	}

	public APIRequest handler(APIHandler h) {
		handler = h;
		return this;
	}

	public APIRequest forceHTTPS(boolean force) {
		https = force;
		return this;
	}

	public APIRequest wrapProgress(Context context) {
		progressContext = context;
		return this;
	}

	/**
	 * The network call keeps going; only the callback is suppressed.
	 */
	public void cancel() {
		canceled = true;
		dismissProgress();
	}

	/**
	 * Runs on a worker thread and calls back there.
	 */
	public APIRequest exec() {
		return start(false);
	}

	/**
	 * Runs on a worker thread and calls back on the UI thread.
	 */
	public APIRequest exec(View view) {
		return start(true);
	}

	public APIRequest exec(Activity activity) {
		return start(true);
	}

	/**
	 * Runs on the calling thread and calls back there; false on any error.
	 */
	public boolean execSync() {
		// Blocks the caller for up to the connect and read timeouts.
		Object result = run();
		if (!canceled) {
			invokeCallback(result);
		}
		// Returns true on success even when the callback was skipped by cancel.
		return !(result instanceof ErrorResponse);
	}

	private APIRequest start(final boolean onUiThread) {
		// The dialog is shown before the thread starts and cannot be cancelled by the user. It
		// goes away in deliver or in cancel.
		if (progressContext != null) {
			progress = new ProgressDialog(progressContext);
			progress.setMessage(progressContext.getString(R.string.loading));
			progress.setCancelable(false);
			progress.show();
		}
		// The thread is named "api:" plus the method, for example "api:users.get".
		new Thread(new Runnable() {
			public void run() {
				final Object result = APIRequest.this.run();
				Runnable deliver = new Runnable() {
					public void run() {
						dismissProgress();
						if (!canceled) {
							invokeCallback(result);
						}
					}
				};
				// A shown dialog forces UI-thread delivery even for exec(), so the callback runs
				// after the dismissal that dismissProgress posts.
				if (onUiThread || progress != null) {
					uiHandler.post(deliver);
				} else {
					deliver.run();
				}
			}
		}, "api:" + method).start();
		return this;
	}

	private void dismissProgress() {
		// The field is taken and cleared first, so a later call, such as deliver after cancel,
		// posts no second dismiss.
		final ProgressDialog p = progress;
		progress = null;
		if (p != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					p.dismiss();
				}
			});
		}
	}

	/**
	 * Sends the request and returns parse()'s value, or an ErrorResponse.
	 */
	private Object run() {
		JSONObject root;
		try {
			// The URL is the server, then "method/", then the method, for example
			// ".../method/users.get".
			root = new JSONObject(post(getServerURL() + "method/" + method, params));
		} catch (Exception x) {
			Log.w("vk", "request " + method + " failed", x);
			// A null exception message becomes the text "null".
			return new ErrorResponse(-1, String.valueOf(x.getMessage()));
		}
		JSONObject err = root.optJSONObject("error");
		if (err != null) {
			// A missing error_code also gives -1.
			return new ErrorResponse(err.optInt("error_code", -1), err.optString("error_msg"));
		}
		return parse(root);
	}

	public static String getServerURL() {
		Context ctx = VKApplication.context;
		String url = PreferenceManager.getDefaultSharedPreferences(ctx).getString("api_server", ctx.getString(R.string.api_server));
		// Adds a trailing slash when missing, so appending "method/" or "token" forms a valid
		// path.
		return url.endsWith("/") ? url : url + "/";
	}

	private String post(String url, Map<String, String> args) throws Exception {
		if (https) {
			// Only a leading "http:" is changed; other schemes pass through.
			url = url.replaceFirst("^http:", "https:");
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : args.entrySet()) {
			// Every pair ends with '&'. The token, when present, comes last without one; without a
			// token the body ends with '&'.
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		}
		if (Auth.accessToken != null) {
			body.append("access_token=").append(URLEncoder.encode(Auth.accessToken, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is thrown and becomes ErrorResponse -1 in run.
			if (conn.getResponseCode() != 200) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			// Runs on every path, including the exceptions above.
			conn.disconnect();
		}
	}

	/**
	 * Gets the whole reply; runs on the worker thread.
	 */
	public Object parse(JSONObject root) {
		return root;
	}

	public void invokeCallback(Object result) {
		// With no handler, the result is dropped.
		if (handler == null) {
			return;
		}
		if (result instanceof ErrorResponse) {
			ErrorResponse err = (ErrorResponse) result;
			handler.fail(err.errorCode, err.errorMessage);
		} else {
			handler.success((JSONObject) result);
		}
	}

	/**
	 * Returns lowercase hex, two digits per byte, 32 characters in all; returns null if hashing
	 * throws.
	 */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// & 0xff makes the byte unsigned, so -1 prints as "ff" instead of a sign-extended
				// value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception x) {
			return null;
		}
	}
}
