/*
 * Builds an execute request whose script returns a display name and photo URL for a user (positive
 * id) or group (other ids), choosing the photo field by density or a flag. parse packs both
 * strings into an array, and invokeCallback hands either that array or an ErrorResponse to the
 * registered Callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

public class GetUserNameAndPhoto extends APIRequest{
	/**
	 * The second argument is used twice, both as the field requested and as the property read
	 * back.
	 */
	private static final String EXEC_CODE_USER="var p=API.users.get({uid:%1$d,fields:\"%2$s\"});return {n:p[0].first_name+\" \"+p[0].last_name,p:p[0].%2$s};";
	private static final String EXEC_CODE_GROUP="var p=API.groups.getById({gid:%1$d});return {n:p[0].name,p:p[0].%2$s};";
	Callback callback;

	public GetUserNameAndPhoto(int uid) {
		super("execute");
		// A group is queried by the negated id, so -42 becomes gid 42.
		if(uid>0)
			param("code", String.format(EXEC_CODE_USER, uid, Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec"));
		else
			param("code", String.format(EXEC_CODE_GROUP, -uid, Global.displayDensity>1f ? "photo_medium" : "photo"));
	}

	/**
	 * Setting bigPhoto selects the medium photo even on low-density screens.
	 */
	public GetUserNameAndPhoto(int uid, boolean bigPhoto) {
		super("execute");
		if(uid>0)
			param("code", String.format(EXEC_CODE_USER, uid, bigPhoto || Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec"));
		else
			param("code", String.format(EXEC_CODE_GROUP, -uid, bigPhoto || Global.displayDensity>1f ? "photo_medium" : "photo"));
	}

	@Override
	public Object parse(JSONObject root) {
		try{
			JSONObject resp=root.getJSONObject("response");
			// Index 0 holds the name and index 1 the photo URL, the order invokeCallback reads.
			String[] res=new String[]{resp.getString("n"), resp.getString("p")};
			return res;
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		// With no callback set, the result is dropped.
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				String[] r=(String[])result;
				callback.success(r[0], r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public interface Callback{
		void success(String name, String photoURL);
		void fail(int ecode, String emsg);
	}
}
