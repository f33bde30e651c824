/*
 * Requests one page of photos and turns the reply into a total plus a Vector of Photo objects. The
 * public constructor targets photos.get for one album. The protected one holds everything shared,
 * namely offset, count, photo_sizes=1 and the handler, so subclasses only pick the method name and
 * add their owner parameter. parse returns null on malformed data, which invokeCallback reports as
 * fail(-1, "Parse error").
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of the photos in an album. parse builds {total, photos}, which invokeCallback
 * unpacks in that order; PhotosGetAll and PhotosGetUserPhotos read the same reply.
 */
public class PhotosGet extends APIRequest {
	public interface Callback {
		public void success(int total, Vector<Photo> result);
		public void fail(int ecode, String emsg);
	};

	Callback callback;
	public PhotosGet(int oid, int aid, int offset, int count){
		this("photos.get", offset, count);
		param("owner_id", oid).param("aid", aid);
	}

	/**
	 * Subclasses call this first and then add their own parameters. The callback field is read
	 * only when a reply or error is handled, so setCallback may come after construction.
	 */
	protected PhotosGet(String method, int offset, int count){
		super(method);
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
			int total = 0;
			// A missing response array gives total 0 and an empty Vector rather than a failure.
			// For example, [12, {...}, {...}] gives total 12 and two photos.
			if (arr != null) {
				// Element 0 of the response array is the total count, so photos start at index 1.
				total = arr.getInt(0);
				for (int i = 1; i < arr.length(); ++i) {
					photos.add(new Photo(arr.getJSONObject(i)));
				}
			}
			return new Object[] { total, photos };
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
			} else if (result == null) {
				callback.fail(-1, "Parse error");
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
