/*
 * Requests the audio list of one owner id, turns elements of the response array into AudioFile
 * objects, and delivers the list or an error to a Callback. parse logs and returns null if any
 * required field is missing or has the wrong type.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioFile;
import com.syvitix.androidnmw5.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGet extends APIRequest
{
	public AudioGet(int uid)
	{
		super("audio.get");
		param("oid", uid);
	}
	public Object parse(JSONObject o)
	{
		try
		{
			ArrayList<AudioFile> audios = new ArrayList<AudioFile>();
			JSONArray list=o.getJSONArray("response");
			// Starts at index 1, so the element at index 0 is never turned into an AudioFile; a
			// response array of 5 elements yields 4 files.
			for(int i=1;i<list.length();i++)
			{
				JSONObject jf=list.getJSONObject(i);
				AudioFile f=new AudioFile();
				f.aid=jf.getInt("aid");
				f.oid=jf.getInt("owner_id");
				f.artist=jf.getString("artist");
				f.title=jf.getString("title");
				f.duration=jf.getInt("duration");
				f.url=jf.getString("url");
				// lyrics_id and album are optional and become 0 when absent, unlike the fields
				// above, whose absence aborts the whole parse.
				f.lyricsID=jf.optInt("lyrics_id");
				f.playlistID=jf.optInt("album");
				audios.add(f);
			}
			return audios;
		}catch(Exception x)
		{
			Log.w("vk", x);
		}
		return null;
	}
	public static interface Callback
	{
		public void fail(int ecode, String emsg);
		public void success(ArrayList<AudioFile> audios);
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
			// A null from a failed parse also arrives here and is passed on as a null list.
			callback.success((ArrayList<AudioFile>)result);
		}
	}
}
