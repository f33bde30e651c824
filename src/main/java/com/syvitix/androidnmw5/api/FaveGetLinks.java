/*
 * Fetches the user's saved links with fave.getLinks and hands them to a Callback as UserProfile
 * rows. parse turns the response array into a list by calling parseLink on each element.
 * invokeCallback then routes the result: an ErrorResponse or a null from a failed parse becomes
 * fail, and a list becomes success. The handler forwards transport failures straight to the
 * callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps fave.getLinks. The user list shows each link as a UserProfile: fullName is the title,
 * firstName the description (the row's subtitle), lastName the URL (opened on tap) and photo
 * the link's image.
 */
public class FaveGetLinks extends APIRequest {
	public interface Callback {
		public void success(List<UserProfile> result);
		public void fail(int ecode, String emsg);
	};

	Callback callback;
	public FaveGetLinks() {
		super("fave.getLinks");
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

	/**
	 * title and url are required. A link that lacks either one throws JSONException, which makes
	 * parse drop the whole page and return null.
	 */
	private UserProfile parseLink(JSONObject l) throws JSONException {
		UserProfile link = new UserProfile();
		link.fullName = l.getString("title");
		link.firstName = l.optString("description", "");
		link.lastName = l.getString("url");
		// A link without an image gets a null photo, which the list shows as the placeholder.
		link.photo = l.optString("image_src", null);
		return link;
	}

	@Override
	public Object parse(JSONObject r) {
		try {
			ArrayList<UserProfile> list = new ArrayList<UserProfile>();
			JSONArray items = r.getJSONArray("response");

			// Element 0 is the count and is skipped. Links start at index 1.
			for (int i = 1; i < items.length(); ++i) {
				list.add(parseLink(items.getJSONObject(i)));
			}
			return list;
		} catch (Exception ex) {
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
				// -1 with "Parse error" reports a reply that parse could not read, as distinct
				// from an error code sent by the server.
				callback.fail(-1, "Parse error");
			} else {
				callback.success((List<UserProfile>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

}
