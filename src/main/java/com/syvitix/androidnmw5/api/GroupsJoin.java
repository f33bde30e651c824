/*
 * Joins a group through groups.join. When unsure is set it also sends not_sure=1. Any result that
 * is not an error is reported as plain success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class GroupsJoin extends APIRequest
{

	Callback callback;

	public GroupsJoin(int gid, boolean unsure)
	{
		super("groups.join");
		param("gid", gid);
		if(unsure)
			param("not_sure", 1);
	}

	@Override
	public Object parse(JSONObject o)
	{
		
		// The response body is never read; reaching parse counts as success.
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
