/*
 * Fetches one page of incoming friend requests, set by offset and count, through a server-side
 * execute method. parse joins the parts of the response: request entries in f, profiles in p, city
 * and country names in c and cn, and the current user's country in mc. Profiles are indexed by uid
 * so each request can find its sender. Mutual friends are matched against the locally cached
 * friend list. invokeCallback then sends either the list or the ErrorResponse from a parse failure
 * to the registered callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.data.Friends;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetRequests extends APIRequest {

	/**
	 * Stays null until setCallback is called, and both the fail handler and invokeCallback check
	 * it before use.
	 */
	private Callback callback=null;

	public FriendsGetRequests(int offset, int count) {
		super("execute.getFullFriendRequests");
		param("offset", offset);
		param("count", count);
		handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject t) {
				parse(t);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	public APIRequest setCallback(Callback cb){
		this.callback=cb;
		return this;
	}

	@Override
	public Object parse(JSONObject r){
		try{
			ArrayList<FriendRequest> result=new ArrayList<FriendRequest>();
			ArrayList<UserProfile> myFriends=new ArrayList<UserProfile>();
			Friends.getFriends(myFriends);
			JSONArray requests=r.getJSONObject("response").optJSONArray("f");
			JSONArray profiles=r.getJSONObject("response").optJSONArray("p");
            JSONArray ct=r.getJSONObject("response").optJSONArray("c");
            JSONArray cn=r.getJSONObject("response").optJSONArray("cn");
            // mc is read before the empty check, so a response without it becomes a parse error
            // even when there are no requests.
            int myCountry=r.getJSONObject("response").getInt("mc");
			// When there are no requests, the callback gets an empty list (through invokeCallback,
			// once, on the thread the caller asked for).
			if(requests==null || requests.length()==0 || profiles==null){
				return result;
			}
			HashMap<Integer, UserProfile> users=new HashMap<Integer, UserProfile>();
            HashMap<Integer, String> cities=new HashMap<Integer, String>();
            HashMap<Integer, String> countries=new HashMap<Integer, String>();
			if(profiles!=null)
			for(int i=0;i<profiles.length();i++){
				JSONObject jp=profiles.getJSONObject(i);
				UserProfile p=new UserProfile();
				p.firstName=jp.getString("first_name");
	        	p.lastName=jp.getString("last_name");
	            p.fullName=p.firstName+" "+p.lastName;
	            p.photo=jp.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
				p.uid=jp.getInt("uid");
				p.country=jp.optInt("country", 0);
				p.city=jp.optInt("city", 0);
				// An empty or missing university name leaves university null. A present name has
				// its CRLF pairs removed before the year is added.
				if(jp.optString("university_name", "").length()>0){
					p.university=jp.getString("university_name").replace("\r\n", "");
					// The year is reduced modulo 100, so 2012 gives "'12" and 2005 gives "'05".
					if(jp.optInt("graduation", 0)>0)
						p.university+=String.format("'%02d", jp.getInt("graduation")%100);
				}else
					p.university=null;
				users.put(jp.getInt("uid"), p);
			}
            if(ct!=null)
            for(int i=0;i<ct.length();i++){
                cities.put(ct.getJSONObject(i).getInt("cid"), ct.getJSONObject(i).getString("name"));
            }
            if(cn!=null)
            for(int i=0;i<cn.length();i++){
                countries.put(cn.getJSONObject(i).getInt("cid"), cn.getJSONObject(i).getString("name"));
            }
			for(int i=0;i<requests.length();i++){
				JSONObject jreq=requests.getJSONObject(i);
				FriendRequest req=new FriendRequest();
				// A request whose uid has no entry in p gets a null profile, and the country check
				// below then throws, so the whole page becomes the parse-error response.
				req.profile=users.get(jreq.get("uid"));
				req.message=jreq.optString("message");

                // info is the university when the sender shares the user's nonzero country, null
                // when the sender's country is 0, and otherwise the country name plus the city if
                // one is given. For example, with mc=1, country 2 and city 10, it becomes "<name
                // of 2>, <name of 10>".
                if(req.profile.country==myCountry && myCountry!=0)
                    req.info=req.profile.university;
                else if(req.profile.country==0)
                    req.info=null;
                else{
                    req.info=countries.get(req.profile.country);
                    if(req.profile.city>0)
                        req.info+=", "+cities.get(req.profile.city);
                }

				if(jreq.has("mutual")){
					// At most five mutual friends are resolved, while numMutualFriends keeps the
					// server's full count; 12 listed users give an array of 5 with a count of 12.
					int nMFriends=Math.min(5, jreq.getJSONObject("mutual").getJSONArray("users").length());
					req.mutualFriends=new UserProfile[nMFriends];
					req.numMutualFriends=jreq.getJSONObject("mutual").getInt("count");
					for(int j=0;j<nMFriends;j++){
						int uid=jreq.getJSONObject("mutual").getJSONArray("users").getInt(j);
						// A mutual friend missing from the cached list stays a blank UserProfile,
						// so no slot of the array is null.
						UserProfile up=new UserProfile();
						// A linear scan of the cached friends for each mutual uid, so the cost
						// grows with friend count times up to five.
						for(UserProfile pp: myFriends){
							if(pp.uid==uid){
								up=pp;
								break;
							}
						}
						req.mutualFriends[j]=up;
					}
				}else{
					req.numMutualFriends=0;
				}
				result.add(req);
			}
			return result;
		}catch(Exception x){
			// Any parse failure reaches the callback's fail as code -1, through invokeCallback.
			Log.w("vk", x);
			return new ErrorResponse(-1, "Parse error");
		}
	}
    /**
     * The cast is unchecked because parse returns Object, and only an ArrayList of FriendRequest
     * or an ErrorResponse comes back from it.
     */
    @SuppressWarnings("unchecked")
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((ArrayList<FriendRequest>)result);
			}
		}
	}

	public interface Callback{
		void success(ArrayList<FriendRequest> result);
		void fail(int errorCode, String errorMessage);
	}
}
