/*
 * Runs photos.deleteAvatar and then, inside parse, a blocking users.get for Global.uid to learn
 * which photo URL the profile shows now. parse returns a one-element String array rather than the
 * string itself. That way a null photo still reaches invokeCallback as a non-null result and is
 * passed to success instead of being treated as a parse error. Errors from the delete itself reach
 * Callback.fail, either through the handler or as an ErrorResponse in invokeCallback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

/**
 * Removes the signed-in user's profile photo, then reads back the photo the profile shows now
 * (the previous one, or the placeholder the server gives).
 */
public class PhotosDeleteAvatar extends APIRequest {

	public interface Callback{
		void success(String newPhoto);
		void fail(int ecode, String emsg);
	}

	Callback callback;

	public PhotosDeleteAvatar() {
		super("photos.deleteAvatar");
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
		// A final array lets the anonymous handler store its result where parse can read it after
		// execSync returns.
		final String[] photo=new String[1];
		// The delete reply carries no photo, so a second call runs here on the same worker thread.
		// The photo field is picked by the same density test as everywhere else a user photo is
		// read.
		new APIRequest("users.get")
			.param("uids", Global.uid)
			.param("fields", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")
			.handler(new APIHandler() {
				@Override
				public void success(JSONObject resp) {
					try{
						photo[0]=resp.getJSONArray("response").getJSONObject(0).getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			}).execSync();
		// A failed lookup still counts as a successful delete, with a null photo.
		return photo;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				// Element 0 is null when the users.get lookup failed.
				callback.success(((String[])result)[0]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
