/*
 * Deletes the whole conversation with one peer through messages.deleteDialog, passing the peer as
 * uid, and reports success or the error code and message.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class MessagesDeleteDialog extends APIRequest
{
	Callback callback;

	public MessagesDeleteDialog(int peer)
	{
		super("messages.deleteDialog");
		param("uid", peer);
	}


	@Override
	public Object parse(JSONObject o)
	{
		// Any reply that is not an error is treated as success without being read.
		return true;
	}

	public APIRequest setCallback(Callback cb)
	{
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if (callback == null)
			return;
		if (result instanceof ErrorResponse)
		{
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		}
		else
		{
			callback.success();
		}
	}

	public static interface Callback
	{
		public void success();

		public void fail(int ecode, String emsg);
	}
}
