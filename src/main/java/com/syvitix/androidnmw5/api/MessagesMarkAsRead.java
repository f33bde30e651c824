/*
 * Marks messages as read with messages.markAsRead. parse treats every response as success, so only
 * an ErrorResponse reaches Callback.fail.
 */
package com.syvitix.androidnmw5.api;

import android.text.TextUtils;

import com.syvitix.androidnmw5.APIRequest;

import java.util.List;

import org.json.JSONObject;

public class MessagesMarkAsRead extends APIRequest {

	Callback callback;
	
	public MessagesMarkAsRead(List<Integer> mids) {
		super("messages.markAsRead");
		// TextUtils.join puts commas between the IDs, so [10, 11, 12] is sent as "10,11,12".
		param("mids", TextUtils.join(",", mids));
	}
	
	@Override
	public Object parse(JSONObject json) {
		return true;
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

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public interface Callback {
		void success();
		void fail(int ecode, String emsg);
	}

}
