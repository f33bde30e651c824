/*
 * Searches videos and resolves each video's owner name and photo in one server round trip by
 * sending a small script through the "execute" method. The constructor builds the script; parse
 * turns the response into a Vector of VideoFile, joining the profile list to the videos by owner
 * id; invokeCallback then passes either that list or the error to the Callback set through
 * setCallback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSearch extends APIRequest {

	/**
	 * Placeholders in order: query, offset, count, optional hd fragment, optional filters
	 * fragment, and the profile photo field. The owner ids of the search results go straight into
	 * getProfiles, so both lists come back in the same response.
	 */
	private static final String CODE = "var v=API.video.search({q:\"%s\",offset:%d,count:%d%s%s});return {v:v,u:API.getProfiles({uids:v@.owner_id,fields:\"%s\"})};";
	
	Callback callback;
	
	public VideoSearch(String _q, int offset, int count, boolean hd, int filters){
		 super("execute");
		 // Backslashes and quotes are escaped so the query stays inside the script's string literal
		 param("code", String.format(CODE, _q.replace("\\", "\\\\").replace("\"", "\\\""), offset, count, hd ? ",hd:1" : "", filters > 0 ? ",filters:"+(filters==1 ? "\"short\"" : "\"long\"") : "", (Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec")));
	}
	@Override
	public Object parse(JSONObject o) {
		try{
			Vector<VideoFile> videos=new Vector<VideoFile>();
			JSONArray arr=o.getJSONObject("response").getJSONArray("v");
			JSONArray u=o.getJSONObject("response").optJSONArray("u");
			HashMap<Integer, String> names=new HashMap<Integer, String>();
			HashMap<Integer, String> photos=new HashMap<Integer, String>();
			if(u!=null){
				// Profiles go into two maps keyed by uid. If a uid repeats, the later entry wins.
				for(int i=0;i<u.length();i++){
					int uid=u.getJSONObject(i).getInt("uid");
					names.put(uid, u.getJSONObject(i).getString("first_name")+" "+u.getJSONObject(i).getString("last_name"));
					photos.put(uid, u.getJSONObject(i).getString(Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec"));
				}
			}
			if(arr==null) return videos; // Проверка на случай, если arr==null
			// Reading starts at index 1, so the element at index 0 is never turned into a
			// VideoFile.
			for(int i=1;i<arr.length();i++){
				JSONObject jv=arr.getJSONObject(i);
				VideoFile v=new VideoFile();
				v.vid=jv.getInt("id");
				v.oid=jv.getInt("owner_id");
				v.title=jv.getString("title");
				v.descr=jv.getString("description");
				v.duration=jv.getInt("duration");
				v.urlThumb=jv.getString("thumb");
				v.urlBigThumb=jv.getString("image_medium");
				// Global.timeDiff is added to the server timestamp before it is stored.
				v.date=Global.timeDiff+jv.getInt("date");
				v.views=jv.optInt("views");
				JSONObject files=jv.optJSONObject("files");
				if(files!=null){
					if(files.has("flv_320")) v.url240=files.getString("flv_320");
					// This check runs after flv_320, so when both keys are present mp4_240 wins
					// for url240.
					if(files.has("mp4_240")) v.url240=files.getString("mp4_240");
					if(files.has("mp4_360")) v.url360=files.getString("mp4_360");
					if(files.has("mp4_480")) v.url480=files.getString("mp4_480");
					if(files.has("mp4_720")) v.url720=files.getString("mp4_720");
					if(files.has("external")) v.urlExternal=files.getString("external");
				}else{
					// With no "files" object, the player URL is kept as the external link.
					v.urlExternal=jv.getString("player");
				}
				// An owner missing from the profile list gives null name and photo.
				v.ownerName=names.get(v.oid);
				v.ownerPhoto=photos.get(v.oid);
				videos.add(v);
			}
			return videos;
		}catch(Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object obj) {
		if(callback!=null){
			if(obj instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) obj;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				// Any non-error result is cast to the video list, including null from a failed
				// parse.
				callback.success((Vector<VideoFile>)obj);
			}
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public void success(Vector<VideoFile> videos);
		public void fail(int ecode, String emsg);
	}
}
