/*
 * Loads a chat's members, title and photo. parse builds a profile for each listed user, looks up
 * any inviters missing from that list, then pairs each user with their inviter as a ChatUser. The
 * result travels as an Object[] of members, title and photo. invokeCallback unpacks it in that
 * order for Callback.success, and sends an ErrorResponse to fail instead.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.ChatUser;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.data.Friends;
import com.syvitix.androidnmw5.data.Messages;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetChat extends APIRequest {

	Callback callback;
	
	public MessagesGetChat(int chatID) {
		super("messages.getChat");
		param("chat_id", chatID).param("fields","photo_rec,photo_medium_rec");
	}
	
	@Override
	public Object parse(JSONObject json) {
		Object[] os;
		try{
			JSONObject response=json.getJSONObject("response");
			JSONArray arr=response.getJSONArray("users");
			ArrayList<ChatUser> profiles=new ArrayList<ChatUser>();
			HashMap<Integer, UserProfile> users=new HashMap<Integer, UserProfile>();
			ArrayList<Integer> missingUsers=new ArrayList<Integer>();
			int i;
			for(i=0; i<arr.length(); i++){
				JSONObject jp=arr.getJSONObject(i);
				UserProfile p=new UserProfile();
				p.uid=jp.getInt("uid");
				p.firstName=jp.getString("first_name");
				p.lastName=jp.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				// Screens with displayDensity above 1 take the medium photo. The fields parameter
				// asks for both sizes, so either key can be read.
				p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				users.put(p.uid, p);
			}
			// Collects each inviter ID that has no profile yet, once only: if users 1 and 2 were
			// both invited by 9, and 9 is not listed, missingUsers becomes [9].
			for(i=0; i<arr.length(); i++){
				JSONObject jp=arr.getJSONObject(i);
				int userID=jp.getInt("uid");
				int invID=jp.getInt("invited_by");
				if(!users.containsKey(invID) && !missingUsers.contains(invID))
					missingUsers.add(invID);
			}
			if(missingUsers.size()>0){
				ArrayList<UserProfile> uu=Friends.getUsersBlocking(missingUsers);
				for(UserProfile u:uu){
					users.put(u.uid, u);
				}
			}
			for(i=0; i<arr.length(); i++){
				JSONObject jp=arr.getJSONObject(i);
				int userID=jp.getInt("uid");
				int invID=jp.getInt("invited_by");
				ChatUser cu=new ChatUser();
				cu.user=users.get(userID);
				cu.inviter=users.get(invID);
				profiles.add(cu);
			}
			os=new Object[3];
			os[0]=profiles;
			os[1]=response.getString("title");
			// The fallback from createChatPhoto(profiles) is built before optString runs, even
			// when the photo key is present.
			os[2]=response.optString(Global.displayDensity>1 ? "photo_100" : "photo_50", Messages.createChatPhoto(profiles));
		} catch(Exception x){
			os=null;
		};
		return os;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				Object[] values=(Object[])result;
				callback.success((ArrayList<ChatUser>)values[0], (String)values[1], (String)values[2]);
			}
		}
	}

	public interface Callback {
		void success(ArrayList<ChatUser> users, String title, String photo);
		void fail(int ecode, String emsg);
	}

}
