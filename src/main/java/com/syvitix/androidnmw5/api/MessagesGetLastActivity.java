/*
 * Runs a short script through the execute method that returns a user's last activity merged with
 * their sex. The time, online state and sex flag then reach Callback.success. The handler forwards
 * failures to the callback. invokeCallback routes an ErrorResponse to fail and otherwise unpacks
 * the array from parse.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;

import org.json.JSONObject;

public class MessagesGetLastActivity extends APIRequest {

	Callback callback;

	public MessagesGetLastActivity(int uid) {
		super("execute");
		// The %1$d index reuses the single uid argument for both calls, so uid 5 gives uid:5 and
		// uids:5.
		param("code", String.format("return API.messages.getLastActivity({uid:%1$d})+{s:API.users.get({fields:\"sex\",uids:%1$d})[0].sex};", uid));
		
		handler(new APIHandler(){
			@Override
			public void success(JSONObject o){
				parse(o);
			}

			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject json) {
		try{
			JSONObject jsonObject = json.getJSONObject("response");
			// The server time is shifted by Global.timeDiff. online is true for any positive
			// value, and the last flag is true only when s equals 1.
			return new Object[]{jsonObject.getInt("time")+Global.timeDiff, jsonObject.getInt("online")>0, jsonObject.getInt("s")==1};
		} catch(Exception x){
			return null;
		}
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				Object[] values=(Object[])result;
				callback.success((Integer)values[0], (Boolean)values[1], (Boolean)values[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public interface Callback {
		void success(int time, boolean online, boolean female);
		void fail(int ecode, String emsg);
	}

}
