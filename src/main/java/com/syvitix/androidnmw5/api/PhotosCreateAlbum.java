/*
 * Builds a photos.createAlbum request from title, description, privacy and an optional group, and
 * turns the response object into a PhotoAlbum handed to the Callback. parse reads most fields with
 * strict getters, so a missing key is logged and null is returned.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

public class PhotosCreateAlbum extends APIRequest {

	public interface Callback{
		void success(PhotoAlbum album);
		void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public PhotosCreateAlbum(String title, String descr, int privacy, int gid) {
		super("photos.createAlbum");
		param("title", title).param("description", descr).param("privacy", privacy);
		// A zero gid leaves the gid parameter out of the request entirely.
		if(gid!=0)
			param("gid", gid);
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			PhotoAlbum album=new PhotoAlbum();
			JSONObject ja=r.getJSONObject("response");
			album.created=ja.getInt("created");
			album.updated=ja.getInt("updated");
			album.title=ja.getString("title");
			album.descr=ja.getString("description");
			album.id=ja.getInt("aid");
			album.oid=ja.getInt("owner_id");
			album.numPhotos=ja.getInt("size");
			// Privacy is the one optional field; when absent the album gets -1 instead of failing
			// the parse.
			album.privacy=ja.optInt("privacy", -1);
			return album;
			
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
			}else{
				// A null from a failed parse is not an ErrorResponse, so it arrives here as a null
				// album passed to success.
				callback.success((PhotoAlbum)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
