/*
 * Sends photos.deleteAlbum for an album id and reports success or failure to an optional Callback,
 * whose setter returns the request for chaining.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class PhotosDeleteAlbum extends APIRequest {

	public interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public PhotosDeleteAlbum(int aid, int gid) {
		super("photos.deleteAlbum");
		param("aid", aid);
		// Only a positive gid is sent; zero or a negative value leaves the parameter out.
		if(gid>0) param("gid", gid);
	}

	@Override
	public Object parse(JSONObject r) {
		// The response content is ignored; reaching parse counts as success.
		return true;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

}
