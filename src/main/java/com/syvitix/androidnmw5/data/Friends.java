package com.syvitix.androidnmw5.data;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friends{
	/**
	 * The signed-in user's friends as last loaded, kept in memory for the whole process. Code
	 * that loads the friend list refills it; every access holds its lock, because readers run on
	 * request worker threads.
	 */
	static final ArrayList<UserProfile> friends=new ArrayList<UserProfile>();

	/**
	 * Appends the known friends to out. It adds nothing while the list has not been loaded.
	 */
	public static void getFriends(ArrayList<UserProfile> out){
		synchronized(friends){
			out.addAll(friends);
		}
	}

	/**
	 * Returns the profiles of these users, in the order of uids. Friends come from the list in
	 * memory; the others are fetched with one users.get call that runs on the calling thread, so
	 * this must not be called on the UI thread. Users the server does not return, or all of them
	 * when the call fails, are left out.
	 */
	public static ArrayList<UserProfile> getUsersBlocking(ArrayList<Integer> uids){
		final HashMap<Integer, UserProfile> found=new HashMap<Integer, UserProfile>();
		synchronized(friends){
			for(UserProfile p:friends){
				if(uids.contains(p.uid))
					found.put(p.uid, p);
			}
		}
		String missing="";
		for(int uid:uids){
			if(!found.containsKey(uid))
				missing+=","+uid;
		}
		if(missing.length()>0){
			// The photo field requested here must be the one read back, so both use the same
			// density test.
			new APIRequest("users.get")
				.param("uids", missing.substring(1))
				.param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online")
				.handler(new APIRequest.APIHandler(){
					@Override
					public void success(JSONObject r){
						try{
							JSONArray a=r.getJSONArray("response");
							for(int i=0;i<a.length();i++){
								JSONObject jp=a.getJSONObject(i);
								UserProfile p=new UserProfile();
								p.firstName=jp.getString("first_name");
								p.lastName=jp.getString("last_name");
								p.fullName=p.firstName+" "+p.lastName;
								p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
								p.uid=jp.getInt("uid");
								p.online=Global.getUserOnlineStatus(jp);
								found.put(p.uid, p);
							}
						}catch(Exception x){
							Log.w("vk", x);
						}
					}
				}).execSync();
		}
		ArrayList<UserProfile> result=new ArrayList<UserProfile>();
		for(int uid:uids){
			if(found.containsKey(uid))
				result.add(found.get(uid));
		}
		return result;
	}
}
