/*
 * Sends photos.getById for a single photo and condenses the first entry of the reply into five
 * values for the Callback. parse packs them into an Object array with fixed positions, three
 * Integers then two Booleans, and invokeCallback casts them back by position. A reply without a
 * first entry throws inside parse and becomes fail(-1, "Parse error"). Server errors go to fail
 * with their own code.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

/**
 * Loads the counters of one photo: likes, comments and tags, whether the user has liked it and
 * whether they may comment on it. photos.getById with extended=1 carries all of these.
 */
public class PhotosGetInfo extends APIRequest {
	public interface Callback {
		public void success(int likes, int comments, int tags, boolean liked, boolean canComment);
		public void fail(int ecode, String emsg);
	}

	Callback callback;
	public PhotosGetInfo(int oid, int pid, String accessKey){
		super("photos.getById");
		// The photo is named "oid_pid", or "oid_pid_key" when an access key is given.
		param("photos", oid+"_"+pid+(accessKey!=null && accessKey.length()>0 ? "_"+accessKey : ""));
		param("extended", 1);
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
			// Only the first photo in the response is read, and an empty array throws and yields
			// null.
			JSONObject p = r.getJSONArray("response").getJSONObject(0);
			JSONObject likes = p.optJSONObject("likes");
			JSONObject comments = p.optJSONObject("comments");
			// A missing can_comment counts as commentable, and liked needs user_likes to be
			// exactly 1.
			JSONObject tags = p.optJSONObject("tags");
			// Missing counters read as 0. The order must match the casts in invokeCallback.
			return new Object[] {
					likes != null ? likes.optInt("count") : 0,
					comments != null ? comments.optInt("count") : 0,
					tags != null ? tags.optInt("count") : 0,
					likes != null && likes.optInt("user_likes") == 1,
					p.optInt("can_comment", 1) == 1
			};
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
				Object[] r = (Object[])result;
				callback.success((Integer)r[0], (Integer)r[1], (Integer)r[2], (Boolean)r[3], (Boolean)r[4]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
