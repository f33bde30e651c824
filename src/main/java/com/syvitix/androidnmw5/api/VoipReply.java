/*
 * Answers a call through voip.reply. parse returns the stream setup strings, and invokeCallback
 * unpacks them into Callback.success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class VoipReply extends APIRequest {

	Callback callback;
	
	public VoipReply(int callID, int fromID) {
		super("voip.reply");
		param("call_id", callID).param("from_id", fromID);
	}
	
	@Override
	public Object parse(JSONObject o) {
		try{
			JSONObject jresp=o.getJSONObject("response");
			// The array order (server, near stream, far stream, hash) must match the indices read
			// in invokeCallback. Any missing key makes parse return null.
			return new String[]{ jresp.getString("rtmp_server"), jresp.getString("near_stream"), jresp.getString("far_stream"), jresp.getString("hash") };
		}catch(Exception x){}
		return null;
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				String[] r=(String[]) result;
				// The cast and indexing assume parse succeeded.
				callback.success(r[0], r[1], r[2], r[3]);
			}
		}
	}

	public static interface Callback{
		public void success(String rtmpServer, String nearStream, String farStream, String hash);
		public void fail(int ecode, String msg);
	}
	
}
