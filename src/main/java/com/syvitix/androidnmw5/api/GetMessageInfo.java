/*
 * Builds one "execute" request whose script fetches a conversation's name and photo along with one
 * message's read state, then turns the reply into a UserProfile and a boolean. The constructor
 * picks the script and installs the handler. parse reads the JSON using the same id test the
 * constructor used. invokeCallback sends an ErrorResponse or the parsed pair to the callback,
 * which receives nothing unless setCallback was called.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessageInfo extends APIRequest{
	int id;
	Callback callback;
	
	private static final String CODE_SINGLE="return API.users.get({uids:%1$d,fields:\"%2$s,is_friend\"})[0]+{read: API.messages.getById({mid:%3$d})[1].read_state};";
	private static final String CODE_MULTI="var dlg=API.messages.getDialogs({uid:%1$d})[1];return {ph:API.users.get(" +
			"{uids:dlg.chat_active,fields:\"%2$s\"})@.%2$s,dlg:dlg, read: API.messages.getById({mid:%3$d})[1].read_state};";
	
	public GetMessageInfo(int pid, int mid){
		super("execute");
		id=pid;
		// Both scripts take the same format arguments: %1 is the peer id, %2 the photo field name
		// and %3 the message id. An id at or above 2000000000 selects the multi-dialog script.
		param("code", String.format(id<2000000000 ? CODE_SINGLE : CODE_MULTI, pid, Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec", mid));
		handler(new APIHandler(){
			public void success(JSONObject r){
				parse(r);
			}
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public Object parse(JSONObject r){
		try{
			// This repeats the constructor's density test so that the field read here matches the
			// one the script asked for.
			String ph=Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec";
			UserProfile p=new UserProfile();
			JSONObject o;
			boolean read;
			if(id<2000000000){
				o=r.getJSONObject("response");
				p.firstName=o.getString("first_name");
				p.lastName=o.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				p.photo=o.getString(ph);
				if(o.getInt("read")==1)
					read=true;
				else
					read=false;
				
			}else{
				JSONArray ar=r.getJSONObject("response").optJSONArray("ph");
				// The multi-dialog photo is an "M" marker followed by up to four "|"-joined URLs,
				// so two photos a and b give "M|a|b".
				p.photo="M";
				if(ar!=null){
					for(int i=0;i<Math.min(ar.length(), 4);i++)
						p.photo+="|"+ar.getString(i);
				}
				p.fullName=r.getJSONObject("response").getJSONObject("dlg").getString("title");
				if(r.getJSONObject("response").getInt("read")==1)
					read=true;
				else
					read=false;
			}
			// The profile sits at index 0 and a Boolean at index 1, the order in which
			// invokeCallback casts them.
			return new Object[]{p, read};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((UserProfile)r[0], (Boolean)r[1]);
			}
		}
	}
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	public interface Callback{
		public void fail(int ecode, String emsg);
		public void success(UserProfile user, boolean read);
	}
}
