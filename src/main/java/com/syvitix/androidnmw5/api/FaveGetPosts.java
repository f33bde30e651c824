/*
 * Requests one page of favourite wall posts with extended data and turns them into NewsEntry
 * objects. parse first fills id-to-name and id-to-photo maps from the profiles and groups arrays.
 * doParse then builds each entry from the wall items with those maps. The result is packed as
 * {list, total}, the reverse of the photo request's order, and invokeCallback unpacks it in that
 * order for the Callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaveGetPosts extends APIRequest {
	public interface Callback {
		public void success(ArrayList<NewsEntry> result, int total);
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;
	public FaveGetPosts(int offset, int count){
		super("fave.getPosts");
		param("photo_sizes", 1);
		param("offset", offset).param("count", count);
		param("extended", 1);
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
	
	@Override
	public Object parse(JSONObject r) {
		try {
			JSONArray items = r.getJSONObject("response").optJSONArray("wall");
			JSONArray users = r.getJSONObject("response").optJSONArray("profiles");
			JSONArray groups = r.getJSONObject("response").optJSONArray("groups");
			ArrayList<NewsEntry> result = new ArrayList<NewsEntry>();
			
			// With no wall array the result is an empty list with a total of 0, not null.
			if (items == null) {
				return new Object[] { result, 0 };
			}
			HashMap<Integer, String> names = new HashMap<Integer, String>();
			HashMap<Integer, String> photos = new HashMap<Integer, String>();
			if (users != null) {
				for (int i = 0; i < users.length(); ++i) {
					int uid = users.getJSONObject(i).getInt("uid");
					names.put(uid, users.getJSONObject(i).getString("first_name") + " " + users.getJSONObject(i).getString("last_name"));
					// On a display density above 1 the larger photo_medium_rec variant is stored,
					// otherwise photo.
					photos.put(uid, users.getJSONObject(i).getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo"));
				}
			}
			if (groups != null) {
				for (int i = 0; i < groups.length(); ++i) {
					// Groups are keyed by their negated gid so they can share the user maps; gid 5
					// is stored under -5. An id already present keeps its earlier name and photo.
					int gid = -groups.getJSONObject(i).getInt("gid");
					if (!names.containsKey(gid)) {
						names.put(gid, groups.getJSONObject(i).getString("name"));
						photos.put(gid, groups.getJSONObject(i).getString(Global.displayDensity > 1 ? "photo_medium" : "photo"));
					}
				}
			}
			return doParse(names, photos, items, r.getJSONObject("response").optJSONObject("status"));
		} catch (Exception ex) {
			Log.w("vk", ex);
		}
		return null;
	}

	private Object doParse(HashMap<Integer, String> names, HashMap<Integer, String> photos,
			JSONArray items, JSONObject status) throws Exception {
		ArrayList<NewsEntry> result = new ArrayList<NewsEntry>();
		// Index 0 of the wall array is the total, read by getInt(0) below, so posts start at index
		// 1.
		for (int i = 1; i < items.length(); ++i) {
			JSONObject jentry = items.getJSONObject(i);
			NewsEntry entry = new NewsEntry(jentry, names, photos, "from_id", "from_id", "id");
			result.add(entry);
		}
		return new Object[] { result, items.getInt(0) };
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				Object[] r = (Object[])result;
				callback.success((ArrayList<NewsEntry>)r[0], (Integer)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
