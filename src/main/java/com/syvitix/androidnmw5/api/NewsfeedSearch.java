/*
 * Runs newsfeed.search for a query with a page size and paging point chosen by the caller. parse
 * maps the reply's profiles and groups into shared name, photo and sex lookups, then builds one
 * NewsEntry per found post from them. It returns {feed, new_from, new_offset}, or only {feed} when
 * the reply has no items. invokeCallback unpacks that array for the Callback, using "0" and 0
 * where the paging values are absent, and turns an ErrorResponse or a failed parse into fail.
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

/**
 * Searches public posts. Paging works as in NewsfeedGet: the reply's new_from and new_offset
 * are passed back as startFrom and offset for the next page ("0" and 0 start over).
 */
public class NewsfeedSearch extends APIRequest {

	public NewsfeedSearch(String q, String startFrom, int offset, int count){
		super("newsfeed.search");
		param("q", q);
		param("from", startFrom).param("offset", offset);
		param("count", count);
		param("extended", 1);
		param("photo_sizes", 1);
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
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
	public Object parse(JSONObject obj) {
		try{
			JSONArray aitems=obj.getJSONObject("response").optJSONArray("items");
			JSONArray auserProfiles=obj.getJSONObject("response").optJSONArray("profiles");
			JSONArray agroupProfiles=obj.getJSONObject("response").optJSONArray("groups");
			ArrayList<NewsEntry> feed=new ArrayList<NewsEntry>();
			if(aitems!=null){
				// Names and photos share maps keyed by owner id: users by uid, groups by negated
				// gid, so keys match the sign of the post's owner.
				HashMap<Integer, String> names=new HashMap<Integer, String>();
				HashMap<Integer, String> photos=new HashMap<Integer, String>();
				HashMap<Integer, Boolean> female=new HashMap<Integer, Boolean>();
				if(auserProfiles!=null){
					for(int i=0;i<auserProfiles.length();i++){
						JSONObject jp=auserProfiles.getJSONObject(i);
						int uid=jp.getInt("uid");
						names.put(uid, jp.getString("first_name")+" "+jp.getString("last_name"));
						// The photo is photo_medium_rec when displayDensity is above 1 and the
						// plain photo otherwise. A profile that lacks the chosen key throws, and
						// the whole page is discarded.
						photos.put(uid, jp.getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo"));
						female.put(uid, jp.optInt("sex")==1);
					}
				}
				if(agroupProfiles!=null){
					for(int i=0;i<agroupProfiles.length();i++){
						JSONObject jg=agroupProfiles.getJSONObject(i);
						int gid=jg.getInt("gid");
						// Negating gid keeps communities apart from users: group 5 is stored under
						// -5, so it never collides with user 5.
						names.put(-gid, jg.getString("name"));
						photos.put(-gid, jg.getString(Global.displayDensity>1f ? "photo_medium" : "photo"));
					}
				}
				for(int i=0;i<aitems.length();i++){
					JSONObject jp=aitems.getJSONObject(i);
					// Found posts are wall posts: the wall's owner is in to_id, or in owner_id
					// when the post carries that instead.
					feed.add(new NewsEntry(jp, names, photos, jp.has("to_id") ? "to_id" : "owner_id", "from_id", "id", female));
				}
				// Missing paging values fall back to "0" and 0, which restart from the first page
				// when passed back as the next request's startFrom and offset.
				return new Object[]{feed, obj.getJSONObject("response").optString("new_from", "0"), obj.getJSONObject("response").optInt("new_offset", 0)};
			}
			return new Object[]{feed};
		}catch(Exception x){
			// Any JSON error discards the page.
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
				callback.success((ArrayList<NewsEntry>)rr[0], rr.length>1 ? (String)rr[1] : "0", rr.length>2 ? (Integer)rr[2] : 0);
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
