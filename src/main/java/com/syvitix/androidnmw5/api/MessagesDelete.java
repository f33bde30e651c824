/*
 * Deletes messages by id through messages.delete, sending the ids as one comma-joined list; for
 * example, [12, 15] becomes "12,15".
 */
package com.syvitix.androidnmw5.api;

import android.text.TextUtils;

import com.syvitix.androidnmw5.APIRequest;

import java.util.List;

import org.json.JSONObject;

public class MessagesDelete extends APIRequest
{
	Callback callback;

	public MessagesDelete(List<Integer> mids)
	{
		super("messages.delete");
		param("mids", TextUtils.join(",", mids));
	}


	@Override
	public Object parse(JSONObject o)
	{
		// The reply is never examined; only an ErrorResponse leads to the fail callback.
		return true;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse)result;
			callback.fail(err.errorCode, err.errorMessage);
		} else {
			callback.success();
		}
	}

	public APIRequest setCallback(Callback cb)
	{
		callback = cb;
		return this;
	}

	public static interface Callback
	{
		public void success();

		public void fail(int ecode, String emsg);
	}
}
