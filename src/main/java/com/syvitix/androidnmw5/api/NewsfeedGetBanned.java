/*
 * Fetches the banned news sources with extended data and splits them into separate user and group
 * lists of UserProfile. Groups get the negated gid as uid, so both lists share one ID space with
 * groups negative, the same convention NewsfeedAddBan and NewsfeedDeleteBan use. parse returns
 * Object[]{users, groups}, or logs any exception and returns null, and invokeCallback maps null to
 * fail(-1, "Parse error").
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedGetBanned extends APIRequest {

	public NewsfeedGetBanned(){
		super("newsfeed.getBanned");
		// Both photo sizes are requested so that parse can choose between them by screen density.
		param("extended", 1).param("fields", "photo_rec,photo_medium_rec");
	}

	@Override
	public Object parse(JSONObject obj) {
		try{
			ArrayList<UserProfile> users=new ArrayList<UserProfile>();
			ArrayList<UserProfile> groups=new ArrayList<UserProfile>();

			JSONArray ju=obj.getJSONObject("response").optJSONArray("profiles");
			JSONArray jg=obj.getJSONObject("response").optJSONArray("groups");

			// An absent "profiles" or "groups" array leaves that list empty instead of failing.
			if(ju!=null)
				for(int i=0;i<ju.length();i++){
					JSONObject u=ju.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.uid=u.getInt("uid");
					p.fullName=u.getString("first_name")+" "+u.getString("last_name");
					p.photo=u.getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec");
					users.add(p);
				}

			if(jg!=null)
				for(int i=0;i<jg.length();i++){
					JSONObject u=jg.getJSONObject(i);
					UserProfile p=new UserProfile();
					// A group with gid 12 becomes uid -12.
					p.uid=-u.getInt("gid");
					p.fullName=u.getString("name");
					p.photo=u.getString(Global.displayDensity>1f ? "photo_medium" : "photo");
					groups.add(p);
				}
			// Both lists are always present, even when empty, so invokeCallback can read r[0] and
			// r[1] without checking the length.
			return new Object[]{users, groups};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof APIRequest.ErrorResponse){
				APIRequest.ErrorResponse er=(APIRequest.ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				Object[] r=(Object[])result;
				callback.success((ArrayList<UserProfile>)r[0], (ArrayList<UserProfile>)r[1]);
			}
		}
	}

	Callback callback;

	public static interface Callback{
		public void success(ArrayList<UserProfile> users, ArrayList<UserProfile> groups);
		public void fail(int ecode, String emsg);
	}
}
