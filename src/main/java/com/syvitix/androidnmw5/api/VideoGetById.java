/*
 * Fetches a single video identified as owner_vid, optionally with an access key, and turns it into
 * one VideoFile for the Callback. parse reads only the element at index 1 of the response array;
 * invokeCallback forwards that VideoFile to success unless it gets an ErrorResponse.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetById extends APIRequest
{
	public static interface Callback{
		void success(VideoFile video);
		void fail(int ecode, String emsg);
	}

	public VideoGetById(int uid, int vid, String accessKey)
	{
		super("video.get");
		// Owner and video ids are joined with an underscore, e.g. uid 12 and vid 345 give
		// "12_345".
		param("videos", uid+"_"+vid);
		// access_key is only added when one is given.
		if(accessKey!=null) {
			param("access_key", accessKey);
		}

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
		VideoFile video = null;
		try {
			JSONArray arr=resp.getJSONArray("response");
			// An array of length 0 or 1 leaves this blank VideoFile as the result instead of null.
			video=new VideoFile();
			if (arr.length() > 1) {
				JSONObject o=arr.getJSONObject(1);
				VideoFile vid=new VideoFile();
				vid.vid=o.getInt("vid");
				vid.oid=o.getInt("owner_id");

				vid.title=o.getString("title");
				vid.descr=o.getString("description");
				vid.duration=o.getInt("duration");
				vid.urlThumb=o.getString("image");
				vid.urlBigThumb=o.getString("image_medium");
				vid.date=Global.timeDiff+o.getInt("date");

				JSONObject files=o.optJSONObject("files");
				if (files!=null) {
					// flv_320 is overwritten by mp4_240 when both exist, since both write url240.
					if (files.has("flv_320"))
						vid.url240 = files.getString("flv_320");
					if (files.has("mp4_240"))
						vid.url240 = files.getString("mp4_240");
					if (files.has("mp4_360"))
						vid.url360 = files.getString("mp4_360");
					if (files.has("mp4_480"))
						vid.url480 = files.getString("mp4_480");
					if (files.has("mp4_720"))
						vid.url720 = files.getString("mp4_720");
					if (files.has("external"))
						vid.urlExternal = files.getString("external");
				}else
					vid.urlExternal=o.getString("player");

				video = vid;
			}
		}catch(Exception x){
			// A missing key or wrong type in the entry discards the partial object and returns
			// null.
			video=null;
			Log.w("vk", x);
		}
		return video;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((VideoFile)result);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
}
