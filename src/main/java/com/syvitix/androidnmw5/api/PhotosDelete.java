/*
 * Sends photos.delete for one photo identified by owner id and photo id, and reports success or
 * failure to an optional Callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class PhotosDelete extends APIRequest {

	public interface Callback {
		void success();
		void fail(int ecode, String emsg);
	}

	Callback callback;

	public PhotosDelete(int oid, int pid) {
		super("photos.delete");
		param("oid", oid).param("pid", pid);
	}

	@Override
	public Object parse(JSONObject r) {
		Boolean b = null;
		try {
			b = true;
		} catch (Exception x) {}
		// The response is not examined, so this always returns true and every non-error result
		// leads to success.
		return b;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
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
}
