/*
 * Requests one page of a wall through the server-side "execute.wallGetWrap" method and turns the
 * reply into an Object array holding a list of NewsEntry posts, the total post count and the
 * owner's status. parse first checks for an execute error, then builds shared id-to-name and
 * id-to-photo maps from the returned profiles and groups, and hands them to doParse, which builds
 * each entry. invokeCallback later unpacks either an ErrorResponse or that array into the Callback
 * set through setCallback; with no callback set, nothing is delivered.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioFile;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallGet extends APIRequest {
	public String gphoto, gtitle;
	private int uid;
	Callback callback;
	public WallGet(int uid, int offset, int count, boolean owner, boolean needStatus) {
		super("execute.wallGetWrap");
		param("photo_sizes", 1);
		param("owner_id", uid).param("offset", offset).param("count", count).param("extended", 1);;
		if(owner)
			param("filter", "owner");
		this.uid=uid;
	}
	
	/**
	 * Audio takes precedence over text, and null input or a status with neither key gives null;
	 * the duration is shown as minutes and zero-padded seconds, so 185 becomes "3:05".
	 */
	private Object parseStatus(JSONObject st) throws Exception {
		AudioFile af;
		Object status=null;
		if(st!=null) {
			if(st.has("audio")){
				af=new AudioFile();
				af.aid=st.getJSONObject("audio").getInt("aid");
				af.oid=st.getJSONObject("audio").getInt("owner_id");
				af.duration=st.getJSONObject("audio").getInt("duration");
				af.artist=st.getJSONObject("audio").getString("artist");
				af.title=st.getJSONObject("audio").getString("title");
				af.url=st.getJSONObject("audio").getString("url");
				af.durationS=String.format("%d:%02d", af.duration/60, af.duration%60);
				status=af;
			}else if(st.has("text")){
				status=st.getString("text");
			}
		}
		return status;
	}

	@Override
	public Object parse(JSONObject resp) {
		try {
			// A missing "response" object is treated as a script failure, and only the first entry
			// of execute_errors is reported.
			if(resp.optJSONObject("response")==null) {
				JSONObject err = resp.getJSONArray("execute_errors").getJSONObject(0);
				return new ErrorResponse(err.getInt("error_code"), err.getString("error_msg"));
			}
			
			JSONArray wall=resp.getJSONObject("response").optJSONArray("wall");
			JSONArray users=resp.getJSONObject("response").optJSONArray("profiles");
			JSONArray groups=resp.getJSONObject("response").optJSONArray("groups");
			// With no wall array the status is still parsed, so callers get an empty list, total 0
			// and possibly a status.
			if(wall==null){
				 return new Object[]{new ArrayList<NewsEntry>(), 0, parseStatus(resp.getJSONObject("response").optJSONObject("status"))};
			}
			HashMap<Integer, String> names=new HashMap<Integer, String>();
			HashMap<Integer, String> photos=new HashMap<Integer, String>();
			if(users!=null)
				for(int i=0; i<users.length(); i++){
					int uid=users.getJSONObject(i).getInt("uid");
					names.put(uid, users.getJSONObject(i).getString("first_name")+" "+users.getJSONObject(i).getString("last_name"));
					// Screens with density above 1 get the larger photo field.
					photos.put(uid, users.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo"));
				}
			if(groups!=null) {
				for(int i=0; i<groups.length(); i++) {
					// Groups are keyed by their negated id so they never overwrite a user, e.g.
					// gid 42 is stored as -42; a key already present keeps its first value.
					int gid=-groups.getJSONObject(i).getInt("gid");
					if(names.containsKey(gid))
						continue;
					names.put(gid, groups.getJSONObject(i).getString("name"));
					photos.put(gid, groups.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium" : "photo"));
				}
			}
			

			return doParse(names, photos, wall, resp.getJSONObject("response").optJSONObject("status"), resp.getJSONObject("response").optJSONObject("fixed"));
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	private Object doParse(HashMap<Integer, String> names, HashMap<Integer, String> photos,
			JSONArray wall, JSONObject st, JSONObject fix) throws Exception {
		ArrayList<NewsEntry> result=new ArrayList<NewsEntry>();
		// The fixed post is put at index 0, ahead of the regular posts, and does not get ownerID
		// set.
		if(fix!=null){
			NewsEntry fixed=new NewsEntry(fix, names, photos, "to_id", "from_id", "id");
			result.add(fixed);
		}
		// element 0 of the wall array is the total post count
		for(int i=1; i<wall.length(); i++){
			NewsEntry entry=new NewsEntry(wall.getJSONObject(i), names, photos, "to_id", "from_id", "id");
			// Each regular post records the wall owner this request was built for.
			entry.ownerID=uid;
			result.add(entry);
		}
		// The array layout is list, then total (taken from wall element 0), then status;
		// invokeCallback casts by these positions.
		return new Object[]{result, wall.getInt(0), parseStatus(st)};
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null) {
			if(result instanceof ErrorResponse) {
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else {
				// A non-error result is assumed to be the three-element array built by parse.
				Object[] ao=(Object[])result;
				callback.success((ArrayList<NewsEntry>)ao[0], (Integer)ao[1], ao[2]);
			}
				
		}
	}

	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}

	public static interface Callback {
		public void success(ArrayList<NewsEntry> entries, int total, Object status);
		public void fail(int ecode, String emsg);
	}

}
