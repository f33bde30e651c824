/*
 * Sends auth.signup with name, gender code, phone and client credentials, optionally asking for a
 * voice call. The sid from each parsed reply is kept in a static field and attached to the next
 * AuthSignup built in the same process, so a later signup carries the previous session id.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class AuthSignup extends APIRequest {
	
	/**
	 * Shared by all instances; written by parse and read only in the constructor.
	 */
	private static String lastSid = null;
	
	Callback callback;
	public AuthSignup(String firstName, String lastName, int gender, String phone, boolean voiceCall) {
		super("auth.signup");
		param("first_name", firstName);
		param("last_name", lastName);
		param("sex", gender);
		param("phone", phone);
		param("client_id", "YOUR_CLIENT_ID");
		param("client_secret", "YOUR_CLIENT_SECRET");
		if (voiceCall) {
			param("voice", 1);
		}
		if (lastSid != null) {
			param("sid", lastSid);
		}
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if (callback != null) {
					callback.fail(ecode, emsg);
				}
			}			
		});
	}
	@Override
	public Object parse(JSONObject r) {
		try {
			lastSid = r.getJSONObject("response").optString("sid");
			// The result is the phone parameter as stored in params, which invokeCallback casts to
			// String for success.
			return params.get("phone");
		} catch (Exception ex) {
		}
		return null;
	}
	@Override
	public void invokeCallback(Object raw_result) {
		if (callback != null) {
			if (raw_result instanceof APIRequest.ErrorResponse) {
				APIRequest.ErrorResponse err = (APIRequest.ErrorResponse)raw_result;
				callback.fail(err.errorCode, err.errorMessage);				
			} else {
				callback.success((String)raw_result);
			}
		}
	}
	public static interface Callback {
		public void success(String phone);
		public void fail(int ecode, String emsg);
	}
	public APIRequest setCallback(Callback _callback) {
		callback = _callback;
		return this;
	}
}
