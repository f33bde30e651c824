/*
 * Builds an audio.search request for a query, asking for up to 200 results, and turns the JSON
 * reply into a list of AudioFile objects. invokeCallback sends an ErrorResponse to fail and any
 * other result to success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioFile;
import com.syvitix.androidnmw5.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioSearch extends APIRequest {
	Callback callback;
	public AudioSearch(String q) {
		super("audio.search");
		param("q", q);
		param("count", 200);
	}
	@Override
	public Object parse(JSONObject r) {
		try {
			ArrayList<AudioFile> audios = new ArrayList<AudioFile>();
			JSONArray raw = r.getJSONArray("response");
			// Element 0 is skipped. Each later element must carry aid, owner_id, artist, title,
			// duration and url, or the get calls throw; lyrics_id and album fall back to 0 through
			// optInt.
			for (int i = 1; i < raw.length(); ++i) {
				JSONObject jf = raw.getJSONObject(i);
				AudioFile f = new AudioFile();
				f.aid = jf.getInt("aid");
				f.oid = jf.getInt("owner_id");
				f.artist = jf.getString("artist");
				f.title = jf.getString("title");
				f.duration = jf.getInt("duration");
				f.url = jf.getString("url");
				f.lyricsID = jf.optInt("lyrics_id");
				f.playlistID = jf.optInt("album");
				audios.add(f);
			}
			return audios;
		} catch (Exception ex) {
			Log.w("vk", ex);
		}
		return null;
	}
	public static interface Callback {
		public void success(ArrayList<AudioFile> list);
		public void fail(int ecode, String emsg);
	}
	public APIRequest setCallback(Callback _callback) {
		callback = _callback;
		return this;
	}
	@Override
	public void invokeCallback(Object raw_result) {
		if (callback != null) {
			if (raw_result instanceof APIRequest.ErrorResponse) {
				APIRequest.ErrorResponse err = (APIRequest.ErrorResponse)raw_result;
				callback.fail(err.errorCode, err.errorMessage);				
			} else {
				callback.success((ArrayList<AudioFile>)raw_result);
			}
		}
	}
}
