/*
 * Builds a "messages.setActivity" request that reports the "typing" state to one peer and passes
 * the outcome to an optional Callback. parse ignores the response body and returns true, so
 * invokeCallback calls success() for any result that is not an ErrorResponse.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class MessagesSetActivity extends APIRequest {

	public MessagesSetActivity(int peerID){
		super("messages.setActivity");
		param("uid", peerID);
		param("type", "typing");
	}

	@Override
	public Object parse(JSONObject obj) {
		return true;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof APIRequest.ErrorResponse){
				APIRequest.ErrorResponse er=(APIRequest.ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}

	/**
	 * Returns this so the callback can be attached while the request is being built.
	 */
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	Callback callback;
	

	public static interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
}
