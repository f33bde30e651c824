/*
 * Edits a wall post's message through wall.edit. Any non-error reply is reported to the Callback
 * as success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class WallEdit extends APIRequest {

	Callback callback;
	
	/**
	 * The post id comes before the owner id here, though the owner id is added as a parameter
	 * first.
	 */
	public WallEdit(int postID, int ownerID, String text) {
		super("wall.edit");
		param("owner_id", ownerID);
		param("post_id", postID);
		param("message", text);
	}

	@Override
	public Object parse(JSONObject o) {
		// The response body is not read: parse yields Boolean true.
		Boolean b=null;
		try{
			b=true;
		}catch(Exception x){}
		return b;
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}

	public static interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}

}
