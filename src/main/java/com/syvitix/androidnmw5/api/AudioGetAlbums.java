/*
 * Asks audio.getAlbums for up to 100 playlists of an owner, builds an AudioPlaylist from each
 * element's album_id and title, and passes the list or an error to a Callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioPlaylist;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGetAlbums extends APIRequest
{
	public AudioGetAlbums(int oid)
	{
		super("audio.getAlbums");
		param("owner_id", oid);
		param("count", 100);
	}
	
	@Override
	public Object parse(JSONObject o)
	{
		try
		{
			ArrayList<AudioPlaylist> list=new ArrayList<AudioPlaylist>();
			JSONArray a=o.getJSONArray("response");
			// Index 0 is skipped, so a response array of n elements yields n-1 playlists.
			for(int i=1;i<a.length();i++)
			{
				JSONObject f=a.getJSONObject(i);
				list.add(new AudioPlaylist(f.getInt("album_id"), f.getString("title")));
			}
			return list;
		}catch(Exception x){return null;}
	}
	
	public static interface Callback
	{
		public void fail(int ecode, String emsg);
		public void success(ArrayList<AudioPlaylist> playlists);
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
			callback.success((ArrayList<AudioPlaylist>)result);
		}
	}
}
