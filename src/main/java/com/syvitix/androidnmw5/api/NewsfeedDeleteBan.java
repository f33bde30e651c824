/*
 * Sends "newsfeed.deleteBan", which undoes NewsfeedAddBan for one user or group, and reports
 * through an optional Callback. The ID is encoded the same way as in NewsfeedAddBan, and parse
 * returns true unconditionally, so only an ErrorResponse reaches fail().
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class NewsfeedDeleteBan extends APIRequest {

	public NewsfeedDeleteBan(int id){
		super("newsfeed.deleteBan");
		// Users are positive IDs and groups negative; -25 is sent as gids=25, while 7 is sent as
		// uids=7.
		if(id>0){
			param("uids", id);
		}else{
			param("gids", -id);
		}
	}
	@Override
	public Object parse(JSONObject obj) {
		try{
			return true;
		}catch(Exception x){}
		return null;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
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

	Callback callback;

	public static interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
}
