/*
 * Sends an audio.setBroadcast request naming one track and a set of target ids, and reports only
 * success or failure; parse ignores the reply body and always returns true.
 */
package com.syvitix.androidnmw5.api;

import android.text.TextUtils;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.AudioFile;

import java.util.ArrayList;

import org.json.JSONObject;

public class AudioSetBroadcast extends APIRequest {
	Callback callback;
	public AudioSetBroadcast(AudioFile audio, ArrayList<Integer> targets) {
		super("audio.setBroadcast");
		// With no audio the parameter is left out; otherwise it is owner id and track id joined by
		// an underscore, so oid 10 and aid 42 give "10_42".
		if (audio != null)
			param("audio", audio.oid + "_" + audio.aid);
		// Target ids are comma-joined, so [5, 12] becomes "5,12".
		param("target_ids", TextUtils.join(",", targets));
	}
	public Object parse(JSONObject r) {
		try {
			return true;
		} catch (Exception ex) {
		}
		return null;
	}
	public static interface Callback {
		public void success();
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
				callback.success();
			}
		}
	}
}
