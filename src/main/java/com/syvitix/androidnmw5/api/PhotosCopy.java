/*
 * Sends one photos.copy request and reports the outcome through its own Callback. The constructor
 * fills the parameters and installs a handler whose fail forwards errors straight to the callback.
 * parse reads the reply's response integer, and invokeCallback turns an ErrorResponse, a null from
 * parse, or the Integer into fail or success. Without setCallback every result is dropped, since
 * each path checks callback for null.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

/**
 * Copies someone's photo into the user's saved photos. The reply is the new photo's id.
 */
public class PhotosCopy extends APIRequest {
	public interface Callback {
		void success(int id);
		void fail(int ecode, String emsg);
	}

	Callback callback;

	public PhotosCopy(int oid, int pid, String accessKey) {
		super("photos.copy");
		param("owner_id", oid).param("pid", pid);
		// An empty key is left out.
		if(accessKey!=null && accessKey.length()>0)
			param("access_key", accessKey);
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

	@Override
	public Object parse(JSONObject r) {
		try{
			return r.getInt("response");
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				callback.success((Integer)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
