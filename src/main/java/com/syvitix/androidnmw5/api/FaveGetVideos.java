/*
 * Sends a single execute call whose script fetches a page of favourite videos together with the
 * profiles of their owners. parse maps each owner uid to a name and photo from the u array, then
 * reads each video from v and looks up its owner. The result is {total, videos}. invokeCallback
 * unpacks it for the Callback, or reports the ErrorResponse code and message through fail.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaveGetVideos extends APIRequest {
	public interface Callback {
		public void success(int total, Vector<VideoFile> result);
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;
	
	/**
	 * String.format fills offset, count and the photo field in that order; v@.owner_id takes the
	 * owner_id of each returned video as the uids list, so videos and owners come back in one
	 * round trip.
	 */
	private static final String CODE = "var v=API.fave.getVideos({offset:%d,count:%d});" +
			"return {v:v,u:API.getProfiles({uids:v@.owner_id,fields:\"%s\"})};";
	public FaveGetVideos(int offset, int count){
		super("execute");
		param("code", String.format(CODE, offset, count, Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"));
	}
	
	@Override
	public Object parse(JSONObject r) {
		try {
			Vector<VideoFile> videos = new Vector<VideoFile>();
			int total = 0;
			JSONArray arr = r.getJSONObject("response").getJSONArray("v");
			JSONArray users = r.getJSONObject("response").optJSONArray("u");
			HashMap<Integer, String> names = new HashMap<Integer, String>();
			HashMap<Integer, String> photos = new HashMap<Integer, String>();
			
			if (users != null) {
				for (int i = 0; i < users.length(); ++i) {
					int uid = users.getJSONObject(i).getInt("uid");
					names.put(uid, users.getJSONObject(i).getString("first_name") + " " + users.getJSONObject(i).getString("last_name"));
					photos.put(uid, users.getJSONObject(i).getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"));
				}
			}
			if (arr != null) {
				// Index 0 of v is the total; video objects start at index 1.
				total = arr.getInt(0);
				for (int i = 1; i < arr.length(); ++i) {
					JSONObject jv = arr.getJSONObject(i);
					VideoFile v = new VideoFile();
					v.vid = jv.getInt("vid");
					v.oid = jv.getInt("owner_id");
					v.title = jv.getString("title");
					v.descr = jv.getString("description");
					v.duration = jv.getInt("duration");
					v.urlThumb = jv.getString("image");
					v.urlBigThumb = jv.getString("image_big");
					// The server date is shifted by Global.timeDiff before it is stored.
					v.date = Global.timeDiff + jv.getInt("date");
					v.views = jv.optInt("views");
					JSONObject files = jv.optJSONObject("files");
					if (files != null) {
						// Later keys overwrite earlier ones, so url240 holds mp4_240 when both are
						// present and holds flv_320 only when mp4_240 is absent.
						if (files.has("flv_320"))
							v.url240 = files.getString("flv_320");
						if (files.has("mp4_240"))
							v.url240 = files.getString("mp4_240");
						if (files.has("mp4_360"))
							v.url360 = files.getString("mp4_360");
						if (files.has("mp4_480"))
							v.url480 = files.getString("mp4_480");
						if (files.has("mp4_720"))
							v.url720 = files.getString("mp4_720");
						if (files.has("external"))
							v.urlExternal = files.getString("external");
					}
					// An owner_id that was not returned in u leaves ownerName and ownerPhoto null,
					// because HashMap.get returns null for absent keys.
					v.ownerName = names.get(v.oid);
					v.ownerPhoto = photos.get(v.oid);
					videos.add(v);
				}
			}
			
			return new Object[] { total, videos };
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
			} else {
				Object[] r = (Object[])result;
				callback.success((Integer)r[0], (Vector<VideoFile>)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
