/*
 * Sends likes.add or likes.delete for one item and turns the reply into three numbers for a
 * Callback. The constructor sets the method, the parameters and a handler. parse reads the
 * response object into {likes, reposts, post id}. invokeCallback passes that array, a null or an
 * ErrorResponse to the callback set by setCallback. When no callback is set, replies are dropped.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

/**
 * Likes or unlikes an item. The reply is {likes, reposts?, post_id?}: the new like count, and,
 * where the server gives them, the repost count and the id of the repost made.
 */
public class WallLike extends APIRequest {

	Callback callback;
	/**
	 * Kept so that parse can give it as the post id when the reply has none.
	 */
	int itemID;

	/**
	 * The type indexes this array as in LikesGetList: 0 post, 1 photo, 2 video, 3 note, 4 topic,
	 * 5 comment. Any other entry type (such as a feed entry that groups photos) is sent as a
	 * post.
	 */
	private static final String[] types = new String[]{"post", "photo", "video", "note", "topic", "comment"};

	public WallLike(boolean like, int ownerID, int itemID, boolean repost, int type, String accessKey) {
		super(like ? "likes.add" : "likes.delete");
		this.itemID = itemID;
		// Example: type 3 sends "note", while type 6 or -1 falls back to "post".
		param("type", type >= 0 && type < types.length ? types[type] : "post");
		param("owner_id", ownerID).param("item_id", itemID);
		// An empty key is left out.
		if (accessKey != null && accessKey.length() > 0)
			param("access_key", accessKey);
		// Sharing the item to the user's own wall as well is asked for only with a like.
		if (like && repost)
			param("repost", 1);
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				// Passes the server's error code and message straight on, if a callback is set.
				if (callback != null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			// A reply without response or likes throws here and yields null, which invokeCallback
			// reports as a parse error.
			JSONObject r = o.getJSONObject("response");
			// The order is likes, reposts, post id, which invokeCallback relies on. Without a
			// reposts count 0 is given; without a post id the liked item's id is.
			return new Object[]{r.getInt("likes"), r.optInt("reposts", 0), r.optInt("post_id", itemID)};
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else if (result == null) {
				callback.fail(-1, "Parse error");
			} else {
				// These casts hold because parse builds the array from three ints, autoboxed to
				// Integer.
				Object[] r = (Object[]) result;
				callback.success((Integer) r[0], (Integer) r[1], (Integer) r[2]);
			}
		}
	}

	/**
	 * Returns this, so the call can be chained after the constructor.
	 */
	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public static interface Callback {
		public void success(int likes, int retweets, int postID);
		public void fail(int ecode, String emsg);
	}
}
