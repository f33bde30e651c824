/*
 * Pins or unpins a board topic with board.fixTopic or board.unfixTopic, chosen by the fixed flag.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class BoardFixTopic extends APIRequest {
	Callback callback;
	public BoardFixTopic(int gid, int tid, boolean fixed) {
		super(fixed ? "board.fixTopic" : "board.unfixTopic");
		param("gid", gid).param("tid", tid);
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
	/**
	 * Success is reported from inside parse rather than from invokeCallback, so each run of parse
	 * with a callback set fires success(); the method always returns null.
	 */
	@Override
	public Object parse(JSONObject r) {
		try {
			if (callback != null) {
				callback.success();
			}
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
}
