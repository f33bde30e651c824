/*
 * Sends auth.confirm with phone, code and password plus client credentials, and extracts the user
 * id from the reply. parse pulls uid out of the "response" object; invokeCallback maps an
 * ErrorResponse to fail, a null parse result to fail with code -1 and "Parse error", and an
 * Integer to success(uid).
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class AuthConfirm extends APIRequest {
	Callback callback;
	public AuthConfirm(String phone, String code, String pass) {
		super("auth.confirm");
		param("phone", phone);
		param("code", code);
		param("password", pass);
		param("client_id", "YOUR_CLIENT_ID");
		param("client_secret", "YOUR_CLIENT_SECRET");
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
			// A missing "response" object throws, so parse returns null; a missing uid gives 0
			// from optInt rather than an error.
			return r.getJSONObject("response").optInt("uid");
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
			} else if (raw_result == null) {
				callback.fail(-1, "Parse error");
			} else {
				// Any other result is expected to be the Integer from parse, unboxed to int for the
				// callback.
				callback.success((Integer)raw_result);
			}
		}
	}
	public static interface Callback {
		public void success(int uid);
		public void fail(int ecode, String emsg);
	}
	public APIRequest setCallback(Callback _callback) {
		callback = _callback;
		return this;
	}
}
