/*
 * Requests up to 200 recommended tracks for a user id and maps each response element to an
 * AudioFile with url, lyrics id and album id, then hands the list or an error to a Callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioFile;
import com.syvitix.androidnmw5.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGetRecommendations extends APIRequest
{
	public AudioGetRecommendations(int uid)
	{
		super("audio.getRecommendations");
		param("uid", uid);
		param("count", 200);
	}

	public Object parse(JSONObject o)
	{
		try
		{
			ArrayList<AudioFile> audios = new ArrayList<AudioFile>();
			JSONArray list=o.getJSONArray("response");
			// The loop starts at index 0, so every element of the response array must be a track
			// object. An element missing aid, owner_id, artist, title, duration or url makes the
			// whole parse log a warning and return null.
			for(int i=0;i<list.length();i++)
			{
				JSONObject jf=list.getJSONObject(i);
				AudioFile f=new AudioFile();
				f.aid=jf.getInt("aid");
				f.oid=jf.getInt("owner_id");
				f.artist=jf.getString("artist");
				f.title=jf.getString("title");
				f.duration=jf.getInt("duration");
				f.url=jf.getString("url");
				// optInt yields 0 for an absent lyrics_id or album, so callers see 0 rather than
				// an exception when the key is absent.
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
			// A null list from a failed parse reaches success unchanged.
			callback.success((ArrayList<AudioFile>)result);
		}
	}
}
