/*
 * Sends auth.checkPhone with a phone number and client credentials and reduces the outcome to a
 * bare success or fail call. Failures reported to the handler go straight to the callback; a
 * successful reply is passed to parse, which always returns true.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class AuthCheckPhone extends APIRequest {
	Callback callback;
	public AuthCheckPhone(String phone) {
		super("auth.checkPhone");
		param("phone", phone);
		param("client_id", "YOUR_CLIENT_ID");
		param("client_secret", "YOUR_CLIENT_SECRET");
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				// The callback field is read when the reply arrives, so setCallback may be called
				// after construction as long as it comes before the response.
				if (callback != null) {
					callback.fail(ecode, emsg);
				}
			}			
		});
	}
	@Override
	public Object parse(JSONObject r) {
		try {
			return true;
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
				callback.success();
			}
		}
	}
	public static interface Callback {
		public void success();
		public void fail(int ecode, String emsg);
	}
	public APIRequest setCallback(Callback _callback) {
		callback = _callback;
		return this;
	}
}
