/*
 * Builds an audio.add request from owner and audio ids plus an optional group id, reads the new id
 * from the integer response field, and hands either that id or the error code and message to the
 * registered Callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class AudioAdd extends APIRequest
{
	public AudioAdd(int oid, int aid, int gid)
	{
		super("audio.add");
		param("oid", oid);
		param("aid", aid);
		// A gid of 0 leaves the gid parameter out of the request entirely.
		if(gid!=0)
		{
			param("gid", gid);
		}
	}
	
	@Override
	public Object parse(JSONObject o)
	{
		Integer id = null;
		try
		{
			id=o.getInt("response");
		}catch(Exception x){}
		return id;
	}
	
	public static interface Callback
	{
		public void fail(int ecode, String emsg);
		public void success(int id);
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
			callback.success((Integer)result);
		}
	}
}
