/*
 * Builds the album list for a profile in a single parse call. It turns the photos.getAlbums array
 * into PhotoAlbum objects and, for users only, makes a second blocking photos.getUserPhotos call
 * to build the tagged-photos album. The uid field carries the constructor's argument into parse,
 * where it decides whether that second call runs. Any exception in the main parse yields null,
 * which invokeCallback reports as a parse error; failures in the second call are only logged.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the photo albums of a user (uid 0 for the signed-in user) or of a community (negative
 * uid), the system albums included; these have negative ids. For a user it adds the album of
 * photos they are tagged in, with id -9000, at the front when it holds any photo.
 */
public class PhotosGetAlbums extends APIRequest {

	public interface Callback{
		void success(Vector<PhotoAlbum> albums);
		void fail(int ecode, String emsg);
	}

	Callback callback;
	/**
	 * Kept for parse: a value of 0 or more adds the tagged album, and a negative value (a
	 * community) does not.
	 */
	int uid;

	public PhotosGetAlbums(int uid) {
		super("photos.getAlbums");
		this.uid=uid;
		// A positive uid is sent as uid and a negative one as gid with its absolute value, so -5
		// becomes gid=5. 0 sends neither and means the signed-in user.
		if(uid>0)
			param("uid", uid);
		else if(uid<0)
			param("gid", -uid);
		param("need_covers", 1).param("need_system", 1);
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
			Vector<PhotoAlbum> albums=new Vector<PhotoAlbum>();
			// The response is a plain array of albums.
			JSONArray arr=r.optJSONArray("response");
			if(arr!=null){
				for(int i=0;i<arr.length();i++){
					JSONObject ja=arr.getJSONObject(i);
					PhotoAlbum album=new PhotoAlbum();
					album.id=ja.getInt("aid");
					album.oid=ja.getInt("owner_id");
					// aid, owner_id and title are required, so a missing one throws and discards
					// the whole list.
					album.title=ja.getString("title");
					// System albums come without a description or dates.
					album.descr=ja.optString("description", "");
					album.created=ja.optInt("created");
					album.updated=ja.optInt("updated");
					album.numPhotos=ja.optInt("size");
					album.privacy=ja.optInt("privacy", -1);
					// Without thumb_src the cover stays null rather than an empty string.
					album.thumbURL=ja.optString("thumb_src", null);
					albums.add(album);
				}
			}
			if(uid>=0){
				final PhotoAlbum tagged=new PhotoAlbum();
				// The title is set by the view, which knows the user's name.
				tagged.id=-9000;
				// 0 is replaced by Global.uid because photos.getUserPhotos is sent an explicit
				// uid.
				tagged.oid=uid!=0 ? uid : Global.uid;
				tagged.descr="";
				// One more call on this worker thread gets the count and the newest photo for the
				// cover. A failed call only leaves the album out.
				new APIRequest("photos.getUserPhotos").param("uid", tagged.oid).param("count", 1).param("photo_sizes", 1).handler(new APIHandler() {
					@Override
					public void success(JSONObject resp) {
						try{
							// Element 0 is the total count. Element 1 is present only when the
							// count=1 request found a photo.
							JSONArray ph=resp.getJSONArray("response");
							tagged.numPhotos=ph.getInt(0);
							if(ph.length()>1){
								// A null from getImage leaves thumbURL null.
								Photo.Image im=new Photo(ph.getJSONObject(1)).getImage('x', 'm');
								if(im!=null)
									tagged.thumbURL=im.url;
							}
						}catch(Exception x){
							Log.w("vk", x);
						}
					}
				}).execSync();
				// An empty or failed lookup leaves numPhotos at 0, so the album is added only when
				// the user has tagged photos. Index 0 puts it ahead of the server's albums.
				if(tagged.numPhotos>0)
					albums.add(0, tagged);
			}
			return albums;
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
				callback.success((Vector<PhotoAlbum>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
