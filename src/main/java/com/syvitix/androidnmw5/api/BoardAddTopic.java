/*
 * Creates a board topic in group gid with a title and text, and returns the new topic id. The
 * reply's "response" field is read as an int; invokeCallback turns an ErrorResponse into fail, a
 * null parse result into fail(-1, "Parse error"), and the id into success(tid).
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class BoardAddTopic extends APIRequest {
	Callback callback;
	public BoardAddTopic(int gid, String title, String message) {
		super("board.addTopic");
		param("gid", gid).param("title", title).param("text", message);
		handler(new APIHandler() {
			@Override public void success(JSONObject o) {
				parse(o);
			}
			@Override public void fail(int ecode, String emsg) {
				if (callback != null) {
					callback.fail(ecode, emsg);
				}
			}			
		});
	}

	@Override
	public Object parse(JSONObject r) {
		try {
			// If response is missing or not an int, getInt throws and parse returns null, which
			// becomes the parse-error failure.
			return r.getInt("response");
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
				// Unboxing assumes parse produced an Integer for every other result.
				callback.success((Integer) raw_result);
			}
		}
	}
	
	public static interface Callback {
		public void success(int tid);
		public void fail(int ecode, String emsg);
	}
	public APIRequest setCallback(Callback _callback) {
		callback = _callback;
		return this;
	}
}
