/*
 * Sends voip.hangup to end a call, with the call id, the sender id and a reason code. Any
 * non-error reply counts as success for the callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;

import org.json.JSONObject;

public class VoipHangup extends APIRequest {

	/**
	 * Reason codes passed to the constructor. Network error is -1; the others run from 0 to 3.
	 */
	public static int REASON_USER_REPLIED=0;
	public static int REASON_BUSY=1;
	public static int REASON_TIMEOUT=2;
	public static int REASON_USER_NOT_REPLIED=3;
	public static int REASON_NETWORK_ERROR=-1;
	Callback callback;
	
	public VoipHangup(int callID, int fromID, int reason) {
		super("voip.hangup");
		// The reason is sent as a decimal string, e.g. REASON_TIMEOUT becomes "2".
		param("call_id", callID).param("from_id", fromID).param("reason", reason+"");
		Log.d("vk", "r "+reason);
	}

	@Override
	public Object parse(JSONObject o) {
		// The response body is not inspected: parse yields Boolean true for any reply.
		Boolean b=null;
		try{
			b=true;
		}catch(Exception x){}
		return b;
	}

	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}

	public static interface Callback{
		public void fail(int ecode, String emsg);
		public void success();
	}
	
}
