/*
 * Renames a chat with a messages.editChat request and reports the outcome through a Callback.
 * parse yields true for any response. invokeCallback sends an ErrorResponse to fail and any other
 * result to success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class MessagesEditChat extends APIRequest {

	Callback callback;
	public MessagesEditChat(int chatID, String title) {
		super("messages.editChat");
		// param returns the request, so both parameters are chained onto it. Nothing is reported
		// when no callback has been set.
		param("chat_id", chatID).param("title", title);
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
