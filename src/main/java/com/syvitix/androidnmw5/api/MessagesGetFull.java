/*
 * Syncs message state through execute.syncMessagesState, bounded by max_msg_id. parse turns the
 * response into messages, the chats those messages belong to, and user profiles. These come back
 * as an Object[] whose order invokeCallback relies on when it casts the three lists for
 * Callback.success. An ErrorResponse goes to fail instead.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Chat;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Message;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetFull extends APIRequest {

	Callback callback;
	
	public MessagesGetFull(int mid) {
		super("execute.syncMessagesState");
		param("max_msg_id", mid);
	}

	@Override
	public Object parse(JSONObject json) {
		try{
			ArrayList<Message> msgs=new ArrayList<Message>();
			ArrayList<UserProfile> users=new ArrayList<UserProfile>();
			ArrayList<Chat> chats=new ArrayList<Chat>();
			HashMap<Integer, UserProfile> profiles=new HashMap<Integer, UserProfile>();
			JSONObject jsonObject = json.getJSONObject("response");
			JSONArray jmsgs=jsonObject.getJSONArray("msgs");
			// Holds the chat IDs already added. Messages 5 and 6 from chat 3 therefore yield a
			// single Chat for chat 3, with its title and admin taken from message 5.
			HashSet<Integer> chatIDs=new HashSet<Integer>();
			// Reading starts at index 1, so the first entry of msgs is never parsed as a Message.
			for(int i=1; i<jmsgs.length(); i++){
				msgs.add(new Message(jmsgs.getJSONObject(i)));
				// A chat message names its chat: the first one of each chat adds it to chats.
				JSONObject jm=jmsgs.getJSONObject(i);
				if(jm.has("chat_id") && !chatIDs.contains(jm.getInt("chat_id"))){
					Chat chat=new Chat();
					chat.id=jm.getInt("chat_id");
					chat.title=jm.optString("title");
					chat.adminID=jm.optInt("admin_id");
					chatIDs.add(chat.id);
					chats.add(chat);
				}
			}
			JSONArray jusers=jsonObject.getJSONArray("users");
			for(int i=0; i<jusers.length(); i++){
				JSONObject jp=jusers.getJSONObject(i);
				UserProfile p=new UserProfile();
				p.uid=jp.getInt("uid");
				p.firstName=jp.getString("first_name");
				p.lastName=jp.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				// getInt throws when is_friend or sex is missing, which makes parse log the error
				// and return null.
				p.isFriend=jp.getInt("is_friend")==1;
				p.f=jp.getInt("sex")==1;
				// Each profile goes both into the map keyed by uid and into the list that is
				// returned.
				profiles.put(p.uid, p);
				users.add(p);
			}
			return new Object[]{msgs, users, chats};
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
				callback.success((ArrayList<Message>)values[0], (ArrayList<UserProfile>)values[1], (ArrayList<Chat>)values[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public interface Callback {
		void success(ArrayList<Message> msgs, ArrayList<UserProfile> users, ArrayList<Chat> chats);
		void fail(int ecode, String emsg);
	}

}
