/*
 * Builds a fave.getPhotos request for one page of favourite photos, chosen by offset and count,
 * and turns the reply into a total and a list of Photo objects. parse packs both into a
 * two-element array with the total first. invokeCallback unpacks that array for the Callback, or
 * forwards the code and message of an ErrorResponse to fail.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaveGetPhotos extends APIRequest {
	public interface Callback {
		public void success(int total, Vector<Photo> result);
		public void fail(int ecode, String emsg);
	};
	
	Callback callback;
	public FaveGetPhotos(int offset, int count){
		super("fave.getPhotos");
		param("offset", offset).param("count", count);
		param("photo_sizes", 1);
		handler(new APIRequest.APIHandler() {

			@Override
			public void success(JSONObject resp) {
				parse(resp);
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
		try {
			JSONArray arr = r.optJSONArray("response");
			Vector<Photo> photos = new Vector<Photo>();
			if (arr != null) {
				// Index 0 of the response array holds the total, so photo objects start at index
				// 1; for example [12, p1, p2] gives a total of 12 and two photos.
				for (int i = 1; i < arr.length(); ++i) {
					JSONObject jp = arr.getJSONObject(i);
					Photo photo = new Photo(jp);
					photos.add(photo);
				}
			}
			
			return new Object[] { arr.getInt(0), photos };
		} catch (Exception ex) {
			Log.w("vk", ex);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				Object[] r = (Object[])result;
				callback.success((Integer)r[0], (Vector<Photo>)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
