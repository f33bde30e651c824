/*
 * Sends friends.deleteAllRequests with no parameters and reports only whether it succeeded.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class FriendsDeleteAllRequests extends APIRequest {
	public interface Callback {
		public void success();
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;

	public FriendsDeleteAllRequests() {
		super("friends.deleteAllRequests");
		// An APIHandler failure goes straight to Callback.fail when a callback is set.
		handler(new APIRequest.APIHandler() {

			@Override
			public void success(JSONObject resp) {
				parse(resp);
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
		// The reply body is not read, so any result other than an ErrorResponse makes
		// invokeCallback call success().
		return true;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success();
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
