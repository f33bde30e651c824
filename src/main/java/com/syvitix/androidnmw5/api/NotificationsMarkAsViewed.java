/*
 * Sends a parameterless notifications.markAsViewed request and reports only the outcome to an
 * optional Callback, which setCallback stores before returning the request for chaining.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class NotificationsMarkAsViewed extends APIRequest{

	public interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public NotificationsMarkAsViewed() {
		super("notifications.markAsViewed");
		handler(new APIHandler() {
			
			@Override
			public void success(JSONObject resp) {
				NotificationsMarkAsViewed.this.parse(resp);
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject r) {
		// The response body is never read, so any reply that is not an error counts as success.
		return true;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			// An ErrorResponse goes to fail with its code and message; anything else, including
			// the true from parse, goes to success.
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
