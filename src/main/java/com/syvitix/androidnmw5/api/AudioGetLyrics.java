/*
 * Requests the lyrics for one lyrics id and returns response.text as a String. Its own APIHandler
 * runs parse on success and forwards failures to the Callback if one is set.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

public class AudioGetLyrics extends APIRequest
{
	public AudioGetLyrics(int id)
	{
		super("audio.getLyrics");
		param("lyrics_id", id);

		handler(new APIHandler()
		{
			public void success(JSONObject o)
			{
				parse(o);
			}
			
			public void fail(int ecode, String emsg)
			{
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	public Object parse(JSONObject o)
	{
		// Stays null, after a logged warning, when response or its text field is missing.
		String lyrics=null;
		try
		{
			lyrics=o.getJSONObject("response").getString("text");
		}catch(Exception x)
		{
			Log.w("vk", x);
		}
		return lyrics;
	}
	public static interface Callback
	{
		public void fail(int ecode, String emsg);
		public void success(String text);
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
			callback.success((String)result);
		}
	}
}
