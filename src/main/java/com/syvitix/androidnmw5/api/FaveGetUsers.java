/*
 * Fetches the favourite users with a photo field and online status and returns them as a list of
 * UserProfile objects. parse reads each entry through parseProfile. invokeCallback passes the list
 * to success, or passes the code and message of an ErrorResponse to fail.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaveGetUsers extends APIRequest {
	public interface Callback {
		public void success(List<UserProfile> result);
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;
	public FaveGetUsers() {
		super("fave.getUsers");
		// The photo key chosen here by display density must match the one parseProfile reads, or
		// getString throws for every profile.
		param("fields", (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec") + ",online");
		param("count", 10000);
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
	 * Any missing required key makes getString or getInt throw JSONException, which parse catches,
	 * so one bad entry makes the whole parse return null.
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
			JSONArray items = r.getJSONArray("response");
			
			// Index 0 of the response array is skipped; profiles are read from index 1.
			for (int i = 1; i < items.length(); ++i) {
	            list.add(parseProfile(items.getJSONObject(i)));
			}
			return list;
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success((List<UserProfile>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
