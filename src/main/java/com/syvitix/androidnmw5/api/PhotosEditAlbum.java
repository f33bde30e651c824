/*
 * Sends photos.editAlbum with the new title, description and privacy, and reports only success or
 * failure. The constructor builds all the parameters, parse ignores the body, and invokeCallback
 * maps an ErrorResponse to fail and any other result to success(). Because parse never returns
 * null, this request has no parse-error path.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class PhotosEditAlbum extends APIRequest {

	public interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}

	Callback callback;

	/**
	 * gid is the community's negative id, or 0 for the user's own album. The API takes the
	 * positive id, so -5 is sent as gid=5 and 0 leaves the parameter out.
	 */
	public PhotosEditAlbum(int aid, String title, String descr, int privacy, int gid) {
		super("photos.editAlbum");
		// Every call sends all four fields, whatever the caller changed.
		param("aid", aid).param("title", title).param("description", descr).param("privacy", privacy);
		if(gid!=0)
			param("gid", Math.abs(gid));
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
		// The body is ignored, so any non-error reply counts as a successful edit.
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

	/**
	 * Returns this as an APIRequest so the call can be chained.
	 */
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
