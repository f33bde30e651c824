/*
 * Fetches specific tracks by joining the given id strings into one comma-separated audios
 * parameter, and parses each response element into an AudioFile without url or album. The request
 * installs its own APIHandler, whose success runs parse and whose fail forwards the code and
 * message to the Callback if one is set.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioFile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGetById extends APIRequest
{
	public AudioGetById(Vector<String> audios)
	{
		super("audio.getById");
		// Each entry gets a leading comma and substring(1) then drops the first one, so
		// {"1_2","3_4"} becomes "1_2,3_4"; the vector must not be empty, because substring(1) of
		// an empty string throws.
		String a="";
		for(String aa:audios)
		{
			a+=","+aa;
		}
		a=a.substring(1);
		
		param("audios", a);
		
		handler(new APIHandler()
		{
			public void success(JSONObject o)
			{
				parse(o);
			}
			
			public void fail(int ecode, String emsg)
			{
				// callback is read when the failure happens, so setCallback can still be called
				// after construction.
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});		
	}

	public Object parse(JSONObject o)
	{
		try
		{
			Vector<AudioFile> audios=new Vector<AudioFile>();
			// A missing or non-array response gives an empty vector rather than null, and elements
			// are read from index 0.
			JSONArray a=o.optJSONArray("response");
			if(a==null)
				return audios;
			for(int i=0;i<a.length();i++)
			{
				JSONObject f=a.getJSONObject(i);
				AudioFile af=new AudioFile();
				af.aid=f.getInt("aid");
				af.oid=f.getInt("owner_id");
				af.artist=f.getString("artist");
				af.title=f.getString("title");
				af.duration=f.getInt("duration");
				af.lyricsID=f.optInt("lyrics_id", 0);
				audios.add(af);
			}
			return audios;
		}catch(Exception x){return null;}
	}

	public static interface Callback
	{
		public void fail(int ecode, String emsg);
		public void success(Vector<AudioFile> audios);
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
			callback.success((Vector<AudioFile>)result);
		}
	}
}
