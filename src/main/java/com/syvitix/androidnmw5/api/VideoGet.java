/*
 * Requests a page of videos for a user or group, turns the response array into VideoFile objects
 * and hands the total count plus the list to a Callback. parse returns an Object[] of count and
 * vector, which invokeCallback unpacks; an ErrorResponse is routed to fail instead.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGet extends APIRequest
{
	public static interface Callback{
		void success(int vidCount, Vector<VideoFile> videos);
		void fail(int errorCode, String errorMsg);
	}

	public VideoGet(int uid, int offset, int maxCount, int album)
	{
		super("video.get");
		// The sign of uid picks the owner kind: 5 is sent as uid=5, -5 as gid=5, and 0 as gid=0.
		param((uid>0 ? "uid" : "gid"), Math.abs(uid)).param("offset", offset).param("count", maxCount).param("aid", album);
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
		try
		{
			Vector<VideoFile> vids=new Vector<>();
			int vidCount=0;
			JSONArray arr=resp.optJSONArray("response");
			if(arr!=null) {
				// Index 0 holds the total count, so video objects start at index 1; a missing
				// array gives count 0 and an empty list.
				vidCount = arr.optInt(0);
				for (int i = 1; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					VideoFile vid = new VideoFile();
					vid.vid = o.getInt("vid");
					vid.oid = o.getInt("owner_id");

					vid.title = o.getString("title");
					vid.descr = o.getString("description");
					vid.duration = o.getInt("duration");
					vid.urlThumb = o.getString("image");
					vid.urlBigThumb = o.getString("image_medium");
					// The stored date is the server timestamp shifted by Global.timeDiff.
					vid.date = Global.timeDiff + o.getInt("date");
					vid.views = o.getInt("views");

					JSONObject files = o.optJSONObject("files");
					if (files != null) {
						// Order matters: mp4_240 is checked after flv_320, so when both exist
						// url240 ends up with the mp4 link.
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
					} else
						vid.urlExternal = o.getString("player");

					vids.add(vid);
				}
			}
			return new Object[]{vidCount, vids};
		}catch(Exception x){
			// Any missing key or wrong type drops the whole page and parse returns null.
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<VideoFile>)r[1]);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback callback) {
		this.callback=callback;
		return this;
	}
}
