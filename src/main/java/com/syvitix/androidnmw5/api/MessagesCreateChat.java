/*
 * Creates a chat with the given users through messages.createChat and hands the new chat's id to
 * the callback.
 */
package com.syvitix.androidnmw5.api;

import android.text.TextUtils;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessagesCreateChat extends APIRequest {

	Callback callback;
	
	public MessagesCreateChat(ArrayList<UserProfile> users, String title) {
		super("messages.createChat");
		// Only the uids are sent, joined as "3,8" for users with uids 3 and 8. A null title leaves
		// the title parameter out.
		ArrayList<Integer> uids=new ArrayList<Integer>();
		for(UserProfile p: users)
			uids.add(p.uid);
		param("uids", TextUtils.join(",", uids));
		if(title!=null)
			param("title", title);
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			// The "response" value is the new chat id; if it is missing or not an integer, parse
			// returns null.
			return o.getInt("response");
		} catch (Exception e) {
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	@Override
	public void invokeCallback(Object result){
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er=(ErrorResponse)result;
			callback.fail(er.errorCode, er.errorMessage);
		}
		else {
			callback.success((Integer)result);
		}
	}
	
	public static interface Callback{
		public void success(int chatId);
		public void fail(int errorCode, String errorMessage);
	}

}
