/*
 * Asks voip.init for call setup data. parse extracts the server and the first two entries of
 * "params", and invokeCallback hands the three strings to the Callback. The handler set in the
 * constructor passes failures to the callback directly.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

public class VoipInit extends APIRequest {

	Callback callback;

	public VoipInit() {
		super("voip.init");
		// This handler routes a successful response into parse and sends a failure straight to the
		// callback, if one is set.
		handler(new APIHandler() {
			public void success(JSONObject o) {
				parse(o);
			}

			public void fail(int ecode, String emsg) {
				if (callback != null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o) {
		String vals[] = null;
		try {
			JSONObject jresp = o.getJSONObject("response");
			// Missing fields or fewer than two params throw here; vals stays null and the error is
			// logged.
			vals = new String[] { jresp.getString("server"),
					jresp.getJSONArray("params").getString(0),
					jresp.getJSONArray("params").getString(1) };
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return vals;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else if (result == null) {
				callback.fail(-1, "Parse error");
			} else {
				String[] r = (String[]) result;
				callback.success(r[0], r[1], r[2]);
			}
		}
	}

	public static interface Callback {
		public void success(String server, String op, String nearStream);

		public void fail(int ecode, String emsg);
	}
}
