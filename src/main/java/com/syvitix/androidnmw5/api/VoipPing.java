/*
 * Polls voip.ping for a call's pending events. parse walks the response array and calls one
 * Callback method per recognised event code, then calls success. Callbacks fire inside parse, so
 * setCallback must be called before the response arrives.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoipPing extends APIRequest {

	Callback callback;

	public VoipPing(int callID) {
		super("voip.ping");
		param("call_id", callID);
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			JSONArray a = o.getJSONArray("response");
			for (int i = 0; i < a.length(); i++) {
				JSONObject ev = a.getJSONObject(i);
				// Events without a "custom" object are skipped.
				if (ev.has("custom")) {
					String code = ev.getJSONObject("custom").optString("code");
					if ("received".equals(code)) {
						if (callback != null)
							callback.onReceived();
					} else if ("reply".equals(code)) {
						if (callback != null)
							callback.onReply(ev.getJSONObject("custom")
									.optString("stream"));
					} else if ("hangup".equals(code)) {
						if (callback != null)
							callback.onHangup();
					} else if ("camera".equals(code)) {
						// The camera counts as available only when "available" equals 1; a missing
						// value reads as 0.
						if (callback != null)
							callback.onCamera(ev.getJSONObject("custom")
									.optInt("available") == 1);
					} else if ("replied".equals(code)) {
						// "replied" reuses onReply but passes no stream.
						if (callback != null)
							callback.onReply(null);
					} else {
						Log.e("vk", "Unknown event: " + code);
					}
				}
			}
			if (callback != null)
				callback.success();
		} catch (Exception x) {
		}

		// The raw response is returned unchanged.
		return o;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public static interface Callback {
		public void fail(int ecode, String emsg);

		public void success();

		public void onReceived();

		public void onReply(String farStream);

		public void onHangup();

		public void onCamera(boolean available);
	}

}
