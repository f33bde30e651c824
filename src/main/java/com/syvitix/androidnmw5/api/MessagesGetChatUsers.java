/*
 * Fetches a chat's users through messages.getChat. The result reaches Callback.success as a count,
 * a Vector of profiles, the admin ID and the title. The handler set in the constructor forwards
 * failures straight to the callback. invokeCallback routes an ErrorResponse to fail and otherwise
 * unpacks the four-element array from parse in that order.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetChatUsers extends APIRequest {

	Callback callback;

	public MessagesGetChatUsers(int chatID) {
		super("messages.getChat");
		// The photo field requested is picked by displayDensity the same way parse picks the key
		// it reads.
		param("chat_id", chatID).param("fields", "online,first_name,last_name,sex,"+((Global.displayDensity>1)?"photo_medium_rec":"photo_rec"));
	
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
			Vector<UserProfile> users=new Vector<UserProfile>();
			JSONArray usersJson=json.getJSONObject("response").getJSONArray("users");
			if(usersJson!=null){
				for(int i=0; i<usersJson.length(); i++){
					JSONObject jp=usersJson.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=jp.getString("first_name");
					p.lastName=jp.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					p.uid=jp.getInt("uid");
					p.online=Global.getUserOnlineStatus(jp);
					// optInt yields 0 when sex is absent, so such a user gets f set to false.
					p.f=jp.optInt("sex")==1;
					users.add(p);
				}
			}
			// The count is the number of users parsed here, not a value read from the response.
			return new Object[]{users.size(), users, json.getJSONObject("response").getInt("admin_id"), json.getJSONObject("response").getString("title")};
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
				callback.success((Integer)values[0], (Vector<UserProfile>)values[1], (Integer)values[2], (String)values[3]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public interface Callback {
		void fail(int ecode, String emsg);
		void success(int count, Vector<UserProfile> profiles, int adminID, String title);
	}

}
