/*
 * Removes a user from a chat with messages.removeChatUser. parse yields true for any response, and
 * invokeCallback calls fail for an ErrorResponse and success otherwise.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class MessagesRemoveChatUser extends APIRequest {

	Callback callback;
	public MessagesRemoveChatUser(int chatID, int userID) {
		super("messages.removeChatUser");
		// The removed user goes under the uid key next to chat_id.
		param("chat_id", chatID).param("uid", userID);
	}
	
	@Override
	public Object parse(JSONObject json) {
		Boolean result=null;
		try{
			result = true;
		} catch(Exception x){};
		return result;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		// Without a callback set, the result is dropped silently.
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success();
			}
		}
	}

	public interface Callback {
		void success();
		void fail(int ecode, String emsg);
	}

}
