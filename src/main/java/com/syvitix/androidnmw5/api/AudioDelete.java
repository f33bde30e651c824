/*
 * Sends an audio.delete request for one owner and audio id and reports the outcome through a
 * Callback that carries no result value.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class AudioDelete extends APIRequest
{
	public AudioDelete(int oid, int aid)
	{
		super("audio.delete");
		param("oid", oid);
		param("aid", aid);
	}

	@Override
	public Object parse(JSONObject o)
	{
		Boolean success=null;
		try
		{
			// The response body is never read, so parse returns true for any object and only an
			// ErrorResponse result leads to fail.
			success=true;
		}catch(Exception x){}
		return success;
	}

	public static interface Callback
	{
		public void fail(int ecode, String emsg);
		public void success();
	}
	Callback callback;
	public APIRequest setCallback(Callback cb)
	{
		callback = cb;
		return this;
	}
	@Override
	public void invokeCallback(Object result)
	{
		if(callback==null) return;
		if(result instanceof ErrorResponse)
		{
			ErrorResponse er=(ErrorResponse)result;
			callback.fail(er.errorCode, er.errorMessage);
		}else
		{
			callback.success();
		}
	}
}
