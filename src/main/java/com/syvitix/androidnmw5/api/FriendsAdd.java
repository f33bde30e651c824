/*
 * Sends friends.add for one uid with an optional text message and reports the integer response.
 * The uid is kept in a field so invokeCallback can hand it back to success with that result; an
 * ErrorResponse goes to fail instead.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class FriendsAdd extends APIRequest {
	public interface Callback {
		public void success(int uid, int result);
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;
	int uid;

	public FriendsAdd(int uid, String message) {
		super("friends.add");
		this.uid = uid;
		param("uid", uid);
		if (message != null)
			param("text", message);
	}
	
	@Override
	public Object parse(JSONObject r) {
		try {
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
