/*
 * Pages through the message history with one user by offset and count, returning the total count
 * and that page of messages. parse reads the count from entry 0 of the response array and builds
 * messages from the rest. invokeCallback unpacks that pair for Callback.success or sends an
 * ErrorResponse to fail.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Message;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetHistory extends APIRequest {

	Callback callback;
	
	public MessagesGetHistory(int uid, int offset, int count) {
		super("messages.getHistory");
		param("uid", uid).param("offset", offset).param("count", count).param("photo_sizes", 1);
		param("fields", "first_name,last_name,photo_rec,photo_medium_rec");
	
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
			JSONArray items=json.optJSONArray("response");
			if(items==null && callback!=null){
				// When a callback is set, a response that is not an array yields a count of 0 and
				// an empty list.
				return new Object[]{0, new Vector<Message>()};
			}
			Vector<Message> msgs=new Vector<Message>();
			for(int i=1;i<items.length(); i++){
				JSONObject jm=items.getJSONObject(i);
				// Inserting at index 0 reverses the order, so entries A, B, C come out as C, B, A.
				// Each message gets two new, empty maps.
				msgs.add(0, new Message(jm, new HashMap<Integer, String>(), new HashMap<Integer, String>()));
			}
			return new Object[]{items.getInt(0), msgs};
		} catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				Object[] values=(Object[])result;
				callback.success((Integer)values[0], (Vector<Message>)values[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public interface Callback {
		void success(int count, Vector<Message> msgs);
		void fail(int ecode, String emsg);
	}

}
