/*
 * Registers the device's push token through account.registerDevice and reports the outcome to a
 * Callback that carries no payload. Both the handler's fail path and invokeCallback forward errors
 * to the callback, so setCallback has to be called before the reply arrives.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class C2DMRegisterDevice extends APIRequest {
	Callback callback;
	public C2DMRegisterDevice(String token) {
		super("account.registerDevice");
		// The device is identified only by this token.
		param("token", token);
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
			// parse ignores the content of the reply, so any reply that reaches it counts as
			// success.
			return true;
		} catch (Exception ex) {
		}
		return null;
	}
	@Override
	public void invokeCallback(Object raw_result) {
		// Without a callback the result is dropped.
		if (callback != null) {
			if (raw_result instanceof APIRequest.ErrorResponse) {
				APIRequest.ErrorResponse err = (APIRequest.ErrorResponse)raw_result;
				callback.fail(err.errorCode, err.errorMessage);				
			} else {
				// Any value that is not an ErrorResponse counts as success, null included.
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
