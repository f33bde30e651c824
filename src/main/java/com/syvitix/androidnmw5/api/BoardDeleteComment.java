/*
 * Deletes one comment, addressed by group gid, topic tid and comment cid, through
 * board.deleteComment. The reply body is not examined: parse returns true, and invokeCallback
 * calls success for any result other than an ErrorResponse, whose code and message go to fail.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class BoardDeleteComment extends APIRequest {
	Callback callback;
	public BoardDeleteComment(int gid, int tid, int cid) {
		super("board.deleteComment");
		param("gid", gid).param("tid", tid).param("cid", cid);
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				// Failures the handler sees are forwarded directly, using whatever callback is set
				// at that moment.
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
	public static interface Callback {
		public void success();
		public void fail(int ecode, String emsg);
	}
	public APIRequest setCallback(Callback _callback) {
		callback = _callback;
		return this;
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
}
