/*
 * One execute request fetches four things for a video: its like count, whether the user liked it,
 * a count taken from the first element of the comments list, and the owner's name and photo.
 * parse() flattens the response into a five-element array, or null when a field is missing.
 * invokeCallback turns that array, a null or an ErrorResponse into a call on the Callback set by
 * setCallback. Without a callback the result is dropped.
 */
package com.syvitix.androidnmw5;

import com.syvitix.androidnmw5.api.VideoFile;

import org.json.JSONObject;

public class VideoGetInfo extends APIRequest {
	private VideoFile vf;
	private static final String 
		CODE_USER="API.getProfiles({uids:%d,fields:\"photo_rec,photo_medium_rec\"})",
		CODE_GROUP="API.groups.getById({gid:%d})",
		CODE="return {l:API.likes.getList({type:\"video\",item_id:%1$d,owner_id:%2$d,count:1}).count,il:API.likes.isLiked({type:\"video\",item_id:%1$d,owner_id:%2$d}),a:%3$s[0],c:API.video.getComments({vid:%1$d,owner_id:%2$d,count:1})[0]};";
	public VideoGetInfo(VideoFile f){
		super("execute");
		// A positive oid is a user. A negative oid is a group, queried by its negated id.
		String acc = (f.oid>0 ? String.format(CODE_USER, f.oid) : String.format(CODE_GROUP, -f.oid));
		// Positions: 1 is vid, 2 is oid, 3 is the owner lookup code inserted as is, and [0] takes
		// its first entry.
		param("code", String.format(CODE, f.vid, f.oid, acc));
		vf=f;
	}
	@Override
	public Object parse(JSONObject o) {
		try{
			o=o.getJSONObject("response");
			JSONObject a=o.getJSONObject("a");
			Log.d("vk", "a="+a);
			String name, photo;
			// Only a user profile has first_name. Higher-density screens get the larger photo.
			if(a.has("first_name")){
				name=a.getString("first_name")+" "+a.getString("last_name");
				photo=a.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
			}else{
				name=a.getString("name");
				photo=a.getString(Global.displayDensity>1 ? "photo_medium" : "photo");
			}
			// invokeCallback reads this array by position, so the order is fixed. il counts as
			// liked only when it equals 1.
			return new Object[] {o.getInt("l"), o.getInt("il"), o.getInt("c"), name, photo};
		}catch(Exception x){
			// Any missing key or wrong type ends up here, and the null it returns is reported to
			// the callback as a parse error.
			Log.w("vk", x);
			return null;
		}
	}
	Callback callback;
	/**
	 * Returns the request itself, so the call can be chained.
	 */
	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			// An API error is passed on with its own code and message; a null from parse() becomes
			// code -1.
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				Object[] r=(Object[])result;
				Log.d("vk", r[3]+" "+r[4]);
				callback.success((Integer)r[0], ((Integer)r[1]).intValue()==1, (Integer)r[2], (String)r[3], (String)r[4]);
			}
		}
	}
	public static interface Callback{
		public void success(int likeCount, boolean isLiked, int commentCount, String authorName, String authorPhoto);
		public void fail(int ecode, String emsg);
	}
}
