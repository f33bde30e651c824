/*
 * Starts a call to a user through voip.start. parse returns the call id and the near stream, which
 * invokeCallback passes to the Callback. The constructor's handler sends failures straight to the
 * callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class VoipStart extends APIRequest {

	Callback callback;
	
	public VoipStart(int uid) {
		super("voip.start");
		param("user_id", uid);
		// The success path hands the JSON to parse, while a failure goes directly to the callback.
		handler(new APIHandler(){
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o) {
		try{
			JSONObject jresp=o.getJSONObject("response");
			// A two-element Object array: the boxed Integer id first, then the near stream string.
			return new Object[]{ jresp.getInt("id"), jresp.getString("near_stream") };
		}catch(Exception x){}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				// Unboxes the id; the element types must match what parse built.
				callback.success(((Integer)r[0]).intValue(), (String)r[1]);
			}
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		public void success(int id, String nearStream);
		public void fail(int ecode, String emsg);
	}

}
