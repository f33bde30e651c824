/*
 * Builds a video.add request carrying the video id and owner id, and reports the outcome through
 * its own Callback without any result data. Any result that is not an ErrorResponse counts as
 * success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class VideoAdd extends APIRequest
{
	public interface Callback
	{
		void success();
		void fail(int ecode, String emsg);
	}

	public VideoAdd(int oid, int vid)
	{
		super("video.add");
		param("vid", vid).param("oid", oid);
		handler(new APIHandler()
		{
			@Override
			public void success(JSONObject resp)
			{
				parse(resp);
			}

			@Override
			public void fail(int ecode, String emsg)
			{
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject resp)
	{
		return true;
	}

	@Override
	public void invokeCallback(Object result)
	{
		// A null callback makes the request silent; an ErrorResponse goes to fail with its code
		// and message.
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
            }else{
				callback.success();
            }
        }
	}

	Callback callback;

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
}
