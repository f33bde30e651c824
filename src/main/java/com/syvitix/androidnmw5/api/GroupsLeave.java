/*
 * Leaves a group through groups.leave and reports to the callback only success, or the error code
 * and message.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class GroupsLeave extends APIRequest
{
	Callback callback;

	public GroupsLeave(int gid)
	{
		super("groups.leave");
		param("gid", gid);
		// The handler forwards failures only when a callback is set. Its success path just runs
		// parse, whose result carries no data.
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o)
			{
				parse(o);
			}

			@Override
			public void fail(int ecode, String emsg)
			{
				if (callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o)
	{
		
		return true;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if (callback==null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er=(ErrorResponse)result;
			callback.fail(er.errorCode, er.errorMessage);
		}else{
			callback.success();
		}
	}

	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}

	public static interface Callback
	{

		public void success();
		public void fail(int ecode, String emsg);
	}
}
