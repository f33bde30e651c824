/*
 * Sends subscriptions.getFollowers for one page and returns the total follower count with that
 * page's profiles. The reply is an object holding count and users, not an array with the count in
 * front, so count is read by key. parse returns null on any malformed entry or a missing count,
 * and invokeCallback reports that as fail(-1, "Parse error"). Server errors go to Callback.fail
 * directly.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a user's followers: the people subscribed to them who are not their
 * friends.
 */
public class SubscriptionsGetFollowers extends APIRequest {

	Callback callback;

	public SubscriptionsGetFollowers(int uid, int offset, int count) {
		super("subscriptions.getFollowers");
		param("uid", uid).param("offset", offset).param("count", count);
		// The photo field requested here must match the key parse reads.
		param("fields", "online," + (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"));
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if (callback != null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			Vector<UserProfile> r = new Vector<UserProfile>();
			// A response that is not an object throws here and gives null.
			JSONArray a = o.getJSONObject("response").optJSONArray("users");
			if (a != null) {
				// users has no count in front, so profiles start at index 0.
				for (int i = 0; i < a.length(); i++) {
					JSONObject jp = a.getJSONObject(i);
					UserProfile p = new UserProfile();
					p.firstName = jp.getString("first_name");
					p.lastName = jp.getString("last_name");
					p.fullName = p.firstName + " " + p.lastName;
					// This must use the same density test as the fields parameter, or every
					// profile lacks the key and parsing fails.
					p.photo = jp.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
					p.uid = jp.getInt("uid");
					p.online = Global.getUserOnlineStatus(jp);
					r.add(p);
				}
			}
			// Count comes first, then users, and invokeCallback casts them in that order. A
			// missing users array gives an empty Vector.
			return new Object[]{o.getJSONObject("response").getInt("count"), r};
		} catch (Exception x) {
		}
		// Exceptions are swallowed without logging and end here as null.
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		} else if (result == null) {
			callback.fail(-1, "Parse error");
		} else {
			Object[] r = (Object[]) result;
			callback.success((Integer) r[0], (Vector<UserProfile>) r[1]);
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public static interface Callback {
		public void success(int count, Vector<UserProfile> users);

		public void fail(int ecode, String emsg);
	}
}
