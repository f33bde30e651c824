/*
 * Requests one page of the news feed, or the recommended feed when listID is -1, and turns it into
 * NewsEntry objects. parse first indexes the response's profiles and groups by owner ID, with
 * users positive and groups negative, so that each item can be built with its names, photos and
 * gender. It returns an Object[] that invokeCallback unpacks into Callback.success. Any exception
 * makes parse return null, which is reported as fail(-1, "Parse error").
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedGet extends APIRequest {


	public NewsfeedGet(String start_from, int offset, int count, boolean photosOnly, int listID){
		// A listID of -1 selects the recommended method, a positive listID limits sources to
		// "list" plus the ID, and any other value adds no list filter.
		super(listID==-1 ? "newsfeed.getRecommended" : "newsfeed.get");
		param("from", start_from).param("offset", offset);
		param("count", count);
		param("filters", photosOnly ? "photo,photo_tag,wall_photo" : "post,photo,photo_tag");
		if(photosOnly){
			param("source_ids", "friends,following");
			param("return_banned", 1);
		}
		if(listID>0){
			param("source_ids", "list"+listID);
		}
		param("photo_sizes", 1);
	}

	@Override
	public Object parse(JSONObject obj) {
		try{
			JSONArray aitems=obj.getJSONObject("response").optJSONArray("items");
			JSONArray auserProfiles=obj.getJSONObject("response").optJSONArray("profiles");
			JSONArray agroupProfiles=obj.getJSONObject("response").optJSONArray("groups");
			Vector<Integer> admGroupsIDs=new Vector<Integer>();
			ArrayList<NewsEntry> feed=new ArrayList<NewsEntry>();
			if(aitems!=null){
				HashMap<Integer, String> names=new HashMap<Integer, String>();
				HashMap<Integer, String> photos=new HashMap<Integer, String>();
				HashMap<Integer, Boolean> female=new HashMap<Integer, Boolean>();
				if(auserProfiles!=null){
					for(int i=0;i<auserProfiles.length();i++){
						int uid=auserProfiles.getJSONObject(i).getInt("uid");
						names.put(uid, auserProfiles.getJSONObject(i).getString("first_name")+" "+auserProfiles.getJSONObject(i).getString("last_name"));
						// A display density above 1 picks the larger photo field.
						photos.put(uid, auserProfiles.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo"));
						female.put(uid, auserProfiles.getJSONObject(i).getInt("sex")==1);
					}
				}
				if(agroupProfiles!=null){
					for(int i=0;i<agroupProfiles.length();i++){
						int gid=agroupProfiles.getJSONObject(i).getInt("gid");
						// Group entries are keyed by the negated gid, so gid 30 is stored under
						// -30, the same sign that group owners carry in the items.
						names.put(-gid, agroupProfiles.getJSONObject(i).getString("name"));
						photos.put(-gid, agroupProfiles.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium" : "photo"));
						if(agroupProfiles.getJSONObject(i).optInt("is_admin", 0)==1)
							admGroupsIDs.add(gid);
					}
				}
				for(int i=0;i<aitems.length();i++){
					NewsEntry e=new NewsEntry(aitems.getJSONObject(i), names, photos, "source_id", "source_id", "post_id", female);
					// mark posts from groups the user administers
					if(e.ownerID<0 && admGroupsIDs.contains(-e.ownerID))
						e.flags|=0x40;
					feed.add(e);
				}
				// "new_from" and "new_offset" are read only when items exist; if either is
				// missing, the exception turns the whole result into null.
				return new Object[]{feed, obj.getJSONObject("response").getString("new_from"), obj.getJSONObject("response").getInt("new_offset")};
			}
			return new Object[]{feed};
		}catch(Exception x){
			// A missing required field or a wrong type anywhere in the response lands here and
			// falls through to the null return.
			Log.w("vk", x);
		}
		return null;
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
				Object[] rr=(Object[])result;
				// a response without items carries only the feed
				callback.success((ArrayList<NewsEntry>)rr[0], rr.length>1 ? (String)rr[1] : null, rr.length>2 ? (Integer)rr[2] : 0);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	Callback callback;
	

	public static interface Callback{
		public void success(ArrayList<NewsEntry> feed, String newFrom, int newOffset);
		public void fail(int ecode, String emsg);
	}
}
