/*
 * Sends one execute request whose script fetches a user's videos together with the profiles of
 * their owners, then builds VideoFile objects with owner name and photo filled in. parse joins the
 * two arrays by owner id and returns an Object[] of count and vector, which invokeCallback unpacks
 * for success; an ErrorResponse goes to fail.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetUserVideos extends APIRequest
{
	public static interface Callback{
		void success(int vidCount, Vector<VideoFile> videos);
		void fail(int errorCode, String errorMsg);
	}

    /**
     * Format slots, in order: uid, offset, count and the profile photo field; the result is read
     * back under keys v and u.
     */
    private final static String CODE="var v=API.video.getUserVideos({uid:%d,offset:%d,count:%d});return {v:v,u:API.getProfiles({uids:v@.owner_id,fields:\"%s\"})};";

	public VideoGetUserVideos(int uid, int offset, int maxCount)
	{
		super("execute");
		// Density above 1.0 asks for photo_medium_rec, else photo_rec; parse reads the field with
		// the same test, so the two must stay in step.
		param("code", String.format(CODE, uid, offset, maxCount, (Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec")));
	}

	@Override
	public Object parse(JSONObject resp)
	{
		try{
			Vector<VideoFile> vids=new Vector<VideoFile>();
			int vidCount=0;
			JSONArray arr=resp.getJSONObject("response").getJSONArray("v");
            JSONArray users=resp.getJSONObject("response").optJSONArray("u");
			// Lookup maps keyed by profile uid, filled before the videos so each video can find
			// its owner.
			HashMap<Integer, String> names=new HashMap<Integer, String>();
			HashMap<Integer, String> photos=new HashMap<Integer, String>();
            if(users!=null){
                for(int i=0; i<users.length(); i++){
                    int uid=users.getJSONObject(i).getInt("uid");
                    names.put(uid, users.getJSONObject(i).getString("first_name")+" "+users.getJSONObject(i).getString("last_name"));
	                photos.put(uid, users.getJSONObject(i).getString((Global.displayDensity > 1.0f ? "photo_medium_rec" : "photo_rec")));
                }
            }
			if(arr!=null){
				// getInt throws when index 0 is not a number, so the whole result becomes null.
				vidCount=arr.getInt(0);
				for(int i=1;i<arr.length();i++){
					JSONObject o=arr.getJSONObject(i);
					VideoFile vid=new VideoFile();
					// This response uses id and thumb where video.get uses vid and image, and
					// views is optional, defaulting to 0.
					vid.vid=o.getInt("id");
					vid.oid=o.getInt("owner_id");

					vid.title=o.getString("title");
					vid.descr=o.getString("description");
					vid.duration=o.getInt("duration");
					vid.urlThumb=o.getString("thumb");
					vid.urlBigThumb=o.getString("image_medium");
					vid.date=Global.timeDiff+o.getInt("date");
					vid.views=o.optInt("views");

					JSONObject files=o.optJSONObject("files");
					if (files!=null) {
						if (files.has("flv_320"))
							vid.url240 = files.getString("flv_320");
						if (files.has("mp4_240"))
							vid.url240 = files.getString("mp4_240");
						if (files.has("mp4_360"))
							vid.url360 = files.getString("mp4_360");
						if (files.has("mp4_480"))
							vid.url480 = files.getString("mp4_480");
						if (files.has("mp4_720"))
							vid.url720 = files.getString("mp4_720");
						if (files.has("external"))
							vid.urlExternal = files.getString("external");
					}else
						vid.urlExternal=o.getString("player");
					// An owner absent from the profile list leaves ownerName and ownerPhoto null.
					vid.ownerName=names.get(vid.oid);
					vid.ownerPhoto=photos.get(vid.oid);

					vids.add(vid);
				}
			}
			return new Object[]{vidCount, vids};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<VideoFile>)r[1]);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback callback) {
		this.callback=callback;
		return this;
	}
}
