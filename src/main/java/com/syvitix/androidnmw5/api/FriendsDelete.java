/*
 * Sends friends.delete for one uid and passes the integer response, together with that uid, to the
 * Callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class FriendsDelete extends APIRequest {
	public interface Callback {
		public void success(int uid, int result);
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;
	int uid;

	public FriendsDelete(int uid) {
		super("friends.delete");
		this.uid = uid;
		param("uid", uid);
		// The handler's failure branch forwards the error code and message straight to the
		// Callback, if one is set.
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
		try {
			// A missing or non-integer response makes getInt throw; the exception is caught and
			// parse returns null.
			return r.getInt("response");
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success(uid, (Integer)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
