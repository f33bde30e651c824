/*
 * Reports playback of one video to the server with its owner, id and quality; any result that is
 * not an ErrorResponse counts as success, and no data comes back.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class VideoReportStats extends APIRequest
{
	public static interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}

	public VideoReportStats(int ownerId, int videoId, int quality, boolean started)
	{
		// started true sends video.playStarted and false sends video.incViewCounter; both carry
		// the same parameters.
		super(started ? "video.playStarted" : "video.incViewCounter");
		param("video_id", videoId);
		param("owner_id", ownerId);
		param("act", "android_app_play");
		param("quality", quality);
	}

	@Override
	public Object parse(JSONObject resp)
	{
		return true;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
}
