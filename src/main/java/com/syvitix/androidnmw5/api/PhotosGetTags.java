/*
 * Sends photos.getTags for one photo and turns each array entry into a PhotoTag. The handler
 * forwards server errors to Callback.fail, and parse builds an ArrayList that invokeCallback hands
 * to success. Any exception while reading an entry makes parse return null, which is reported as
 * fail(-1, "Parse error") and drops every tag, not just the bad one.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.PhotoTag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the people tagged on a photo, each with the tag's box (x,y to x2,y2).
 */
public class PhotosGetTags extends APIRequest {
	public interface Callback {
		public void success(ArrayList<PhotoTag> tags);
		public void fail(int ecode, String emsg);
	}

	Callback callback;
	public PhotosGetTags(int oid, int pid){
		super("photos.getTags");
		param("owner_id", oid).param("pid", pid);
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
		try {
			ArrayList<PhotoTag> tags = new ArrayList<PhotoTag>();
			// The response is a plain array of tags, with no count in front.
			JSONArray arr = r.optJSONArray("response");
			// No response array gives an empty list, not a failure.
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jt = arr.getJSONObject(i);
					PhotoTag tag = new PhotoTag();
					// tag_id and tagged_name are required and throw when missing, while uid falls
					// back to 0.
					tag.id = jt.getInt("tag_id");
					tag.userID = jt.optInt("uid");
					tag.userName = jt.getString("tagged_name");
					// Missing box coordinates read as 0, so a tag without a box collapses to the
					// point 0,0.
					tag.x1 = jt.optDouble("x", 0);
					tag.y1 = jt.optDouble("y", 0);
					tag.x2 = jt.optDouble("x2", 0);
					tag.y2 = jt.optDouble("y2", 0);
					tags.add(tag);
				}
			}
			return tags;
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			} else if (result == null) {
				callback.fail(-1, "Parse error");
			} else {
				callback.success((ArrayList<PhotoTag>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
