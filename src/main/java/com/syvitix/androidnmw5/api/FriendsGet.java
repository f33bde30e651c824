/*
 * Loads a friends list as UserProfile objects. The constructor picks the method and its
 * parameters, and parse accepts either of two reply shapes. invokeCallback turns a null parse
 * result into a failure with code -1 instead of calling success.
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

public class FriendsGet extends APIRequest {
	public interface Callback {
		public void success(ArrayList<UserProfile> profiles);
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;
	
	public FriendsGet(int uid, boolean mutual){
		// friends.get is used only for another user's non-mutual list; a uid of 0 or Global.uid
		// uses the stored execute.getMyFriends, and a mutual request sends its script with
		// "execute", the method that runs a script.
		super(mutual ? "execute" : (uid != 0 && uid != Global.uid) ? "friends.get" : "execute.getMyFriends");
		if (!mutual) {
			if (uid != 0 && uid != Global.uid) {
				// Fields and uid are sent only in this branch; the other two paths take their data
				// from the stored method or from the script.
				param("fields", (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec") + ",online" + ( uid == Global.uid || uid == 0 ? ",bdate" : ""));
				param("uid", uid);
			}
		} else {
			// The script passes the friends.getMutual result for target_uid as the uids of
			// getProfiles, so the reply is a plain array of profiles under response.
			param("code", "return API.getProfiles({uids:API.friends.getMutual({target_uid:"+uid+"}),fields:\""+(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec")+",online\"});");
		}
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
	
	private UserProfile parseProfile(JSONObject p) throws JSONException {
		UserProfile profile = new UserProfile();
		profile.firstName = p.getString("first_name");
		profile.lastName = p.getString("last_name");
		profile.fullName = profile.firstName + " " + profile.lastName;
		profile.photo = p.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
		profile.uid = p.getInt("uid");
		profile.online = Global.getUserOnlineStatus(p);
		// bdate is optional: optString does not throw when it is absent, unlike the getString
		// calls above.
		profile.bdate = p.optString("bdate");
		return profile;
	}

	@Override
	public Object parse(JSONObject r) {
		try {
			ArrayList<UserProfile> list = new ArrayList<UserProfile>();
			JSONArray items = r.optJSONArray("response");
			
			boolean hasCase = false;
			// When response is an object rather than an array, its f array holds the profiles, and
			// hasCase marks that the parallel ff and fl arrays must be read as well.
			if (items == null) {
				items = r.getJSONObject("response").getJSONArray("f");
				hasCase = true;
			}
			
			if (items != null) {
				JSONArray uniLast = null;
				JSONArray uniFirst = null;
				if (hasCase) {
					uniLast = r.getJSONObject("response").getJSONArray("fl");
					uniFirst = r.getJSONObject("response").getJSONArray("ff");
				}
				// ff and fl are read at the same index i as f, so the three arrays must share
				// length and order; for example ff[i] "A" and fl[i] "B" give university "A B".
				for (int i = 0; i < items.length(); ++i) {
		            list.add(parseProfile(items.getJSONObject(i)));
		            if (hasCase)
		            	list.get(i).university = uniFirst.getString(i) + " " + uniLast.getString(i);
				}
			}
			return list;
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
				callback.fail(-1, "Parse error");
			} else {
				callback.success((ArrayList<UserProfile>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
