/*
 * Requests the text of one note by owner and note ID. The constructor installs an APIHandler whose
 * fail forwards to the Callback and whose success runs parse, while invokeCallback separately
 * delivers a parsed string or an ErrorResponse. Both paths report through the same callback field.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class NotesGetById extends APIRequest {

	public NotesGetById(int ownerID, int noteID){
		super("notes.getById");
		param("owner_id", ownerID).param("nid", noteID);
		this.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject resp){
				// The parsed text is discarded here, so Callback.success is reached only through
				// invokeCallback.
				NotesGetById.this.parse(resp);
			}
			@Override
			public void fail(int ecode, String emsg){
				if(NotesGetById.this.callback!=null)
					NotesGetById.this.callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject obj) {
		try{
			// optString keeps a missing "text" field from throwing, while a missing "response"
			// object yields null, and that null is passed on to success().
			return obj.getJSONObject("response").optString("text");
		}catch(Exception x){}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof APIRequest.ErrorResponse){
				APIRequest.ErrorResponse er=(APIRequest.ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((String)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	Callback callback;

	public static interface Callback{
		public void success(String text);
		public void fail(int ecode, String emsg);
	}
}
