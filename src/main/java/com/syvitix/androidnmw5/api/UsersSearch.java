/*
 * Sends users.search for a query and a page, then turns the reply into UserProfile objects plus a
 * match total. This is the reverse of PhotosGet's order, where the total comes first, so parse and
 * invokeCallback must change together. parseProfile does the per-profile reading and throws on a
 * missing required key. parse then logs the exception and returns null, which is reported as
 * fail(-1, "Parse error").
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches all users by name. parse builds {profiles, total}, which invokeCallback unpacks in
 * that order.
 */
public class UsersSearch extends APIRequest {
	public interface Callback {
		public void success(ArrayList<UserProfile> profiles, int total);
		public void fail(int ecode, String emsg);
	};

	Callback callback;
	public UsersSearch(String q, int offset, int count) {
		super("users.search");
		param("q", q).param("offset", offset).param("count", count);
		// The photo field requested here must be the one parseProfile reads, so both use the same
		// density test.
		param("fields", (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec") + ",online");
		handler(new APIRequest.APIHandler() {

			@Override
			public void success(JSONObject resp) {
				parse(resp);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if (callback != null) {
					callback.fail(ecode, emsg);
				}
			}
		});
	}

	/**
	 * first_name, last_name, the density-chosen photo key and uid are required. The online status
	 * is read by Global.getUserOnlineStatus from the same object.
	 */
	private UserProfile parseProfile(JSONObject p) throws JSONException {
		UserProfile profile = new UserProfile();
		profile.firstName = p.getString("first_name");
		profile.lastName = p.getString("last_name");
		profile.fullName = profile.firstName + " " + profile.lastName;
		profile.photo = p.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
		profile.uid = p.getInt("uid");
		profile.online = Global.getUserOnlineStatus(p);
		return profile;
	}

	@Override
	public Object parse(JSONObject r) {
		try {
			ArrayList<UserProfile> list = new ArrayList<UserProfile>();
			int total = 0;
			JSONArray items = r.optJSONArray("response");
			// No response array gives an empty list and total 0. For example, [40, {...}] gives
			// total 40 and one profile.
			if (items != null) {
				// Element 0 is the number of matches and profiles start at index 1.
				total = items.getInt(0);
				for (int i = 1; i < items.length(); ++i) {
					list.add(parseProfile(items.getJSONObject(i)));
				}
			}
			return new Object[] { list, total };
		} catch (Exception ex) {
			Log.w("vk", ex);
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
				// parse logged the exception before returning null.
				callback.fail(-1, "Parse error");
			} else {
				Object[] r = (Object[])result;
				callback.success((ArrayList<UserProfile>)r[0], (Integer)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
