/*
 * Builds a newsfeed.get request narrowed to one source, one second and one feed filter, then picks
 * the matching item out of the reply and returns all of its photos. The constructor stores ownerID
 * and the server-side time, and parse reuses both to recognise the item. Those fields must
 * therefore stay in step with the parameters sent. invokeCallback maps an ErrorResponse or a null
 * from parse to fail, and maps a list, even an empty one, to success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads every photo of a news feed entry that groups several photos (types 6, 7 and 9: new
 * photos, new tags and new wall photos of one source; postID holds how many there are). The
 * feed itself returns only the first few, so the same item is asked for again with
 * max_photos=100, limited to its source and its time.
 */
public class GetFullPhotoList extends APIRequest {

	public interface Callback{
		void success(ArrayList<Photo> photos);
		void fail(int ecode, String emsg);
	}

	Callback callback;
	int ownerID, time;

	public GetFullPhotoList(NewsEntry e) {
		super("newsfeed.get");
		ownerID=e.ownerID;
		String filter;
		switch(e.type){
			case 6:
				filter="photo";
				break;
			case 7:
				filter="photo_tag";
				break;
			case 9:
				filter="wall_photo";
				break;
			// Any other entry type asks for all three photo filters so that the item can still be
			// found.
			default:
				filter="photo,photo_tag,wall_photo";
		}
		// time_l is the item's date shifted by Global.timeDiff; the server is asked for that one
		// second.
		time=e.time_l-Global.timeDiff;
		param("filters", filter).param("source_ids", ""+e.ownerID);
		// end_time is one past start_time. With a time_l of 1000 and a timeDiff of 30, the window
		// is 970 to 971.
		param("start_time", time).param("end_time", time+1);
		param("max_photos", 100).param("photo_sizes", 1);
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
	public Object parse(JSONObject r) {
		try{
			ArrayList<Photo> photos=new ArrayList<Photo>();
			JSONArray items=r.getJSONObject("response").optJSONArray("items");
			JSONObject item=null;
			if(items!=null){
				// Of the items from this source, the one nearest in time is taken.
				for(int i=0;i<items.length();i++){
					JSONObject it=items.getJSONObject(i);
					if(it.optInt("source_id")!=ownerID)
						continue;
					// Only a strictly smaller distance replaces the current item, so a tie keeps
					// the earlier one. With a time of 970, dates 969 and 971 leave the first item
					// chosen.
					if(item==null || Math.abs(it.optInt("date")-time)<Math.abs(item.optInt("date")-time))
						item=it;
				}
			}
			if(item!=null){
				// New tags list their photos under photo_tags, the other types under photos.
				// Element 0 is the count and photos start at index 1.
				JSONArray arr=item.optJSONArray("photos");
				if(arr==null)
					arr=item.optJSONArray("photo_tags");
				if(arr!=null){
					for(int i=1;i<arr.length();i++){
						photos.add(new Photo(arr.getJSONObject(i)));
					}
				}
			}
			// When no item matches, or the item has no photo array, parse still returns an empty
			// list, and invokeCallback reports that as success.
			return photos;
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				callback.success((ArrayList<Photo>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
