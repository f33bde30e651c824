/*
 * Adds a user to a chat through messages.addChatUser and reports to the callback only success, or
 * the error code and message.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class MessagesAddChatUser extends APIRequest
{
	Callback callback;

	public MessagesAddChatUser(int chatID, int userID)
	{
		super("messages.addChatUser");
		param("chat_id", chatID).param("uid", userID);
	}


	@Override
	public Object parse(JSONObject o)
	{
		// The response is not inspected; any result that is not an error counts as success.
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
