/*
 * Sends one delete request whose method and parameter names depend on the entry type, and reports
 * only success or failure. The constructor chooses the method in the super call and the matching
 * parameters in the switch, and the two must agree case for case. parse ignores the body, so
 * invokeCallback calls success for every result that is not an ErrorResponse.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

/**
 * Deletes an item shown as a news entry. The entry type picks the method: 1 a photo, 2 a video,
 * anything else a wall post.
 */
public class WallDelete extends APIRequest {

	Callback callback;

	public WallDelete(int ownerID, int id, int type) {
		super(type==1 ? "photos.delete" : type==2 ? "video.delete" : "wall.delete");
		switch(type){
			case 1:
				param("oid", ownerID).param("pid", id);
				break;
			case 2:
				param("oid", ownerID).param("vid", id);
				break;
			default:
				// Wall posts use owner_id and post_id, while photos and videos use oid.
				param("owner_id", ownerID).param("post_id", id);
		}
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o) {
		// The body is ignored, so any non-error reply counts as a successful delete.
		return true;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	@Override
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
