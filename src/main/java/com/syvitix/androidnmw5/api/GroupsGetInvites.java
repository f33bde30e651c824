/*
 * Fetches pending group invitations in a single execute call and pairs each group with the profile
 * of the user who sent the invite. The script returns the invites under "g" and the profiles under
 * "u". parse maps the profiles by uid, then builds one GroupInvitation per group with its member
 * count. Any parse exception is logged, and whatever was built up to that point is returned.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetInvites extends APIRequest
{
	/**
	 * Script run by execute: it asks groups.getInvites for members_count and feeds the invites'
	 * invited_by values to getProfiles, so one round trip returns both.
	 */
	private static final String CODE="var g=API.groups.getInvites({fields:\"members_count\"}); return {g:g,u:API.getProfiles({uids:g@.invited_by})};";
	Callback callback;
	
	public GroupsGetInvites()
	{
		super("execute");
		param("code", CODE);
	}

	@Override
	public Object parse(JSONObject o)
	{
		ArrayList<GroupInvitation> groups=new ArrayList<GroupInvitation>();
		try{
			JSONArray a=o.getJSONObject("response").optJSONArray("g");
			// A one-element "g" array means there are no invites, so the empty list is returned.
			// The loop below also skips element 0.
			if(a.length()==1)
				return groups;
			JSONArray u=o.getJSONObject("response").optJSONArray("u");
			HashMap<Integer, UserProfile> users=new HashMap<Integer, UserProfile>();
			for(int i=0;i<u.length();i++){
				JSONObject jp=u.getJSONObject(i);
				UserProfile p=new UserProfile();
				p.firstName=jp.getString("first_name");
				p.lastName=jp.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				p.uid=jp.getInt("uid");
				users.put(p.uid, p);
			}
			for(int i=1;i<a.length();i++){
				JSONObject jg=a.getJSONObject(i);
				Group g=new Group();
				g.name=jg.getString("name");
				g.photo=jg.getString(Global.displayDensity>1 ? "photo_medium" : "photo");
				g.id=jg.getInt("gid");
				g.isAdmin=jg.getInt("is_admin")>0;
				g.isClosed=jg.getInt("is_closed");	
				g.startTime = jg.optInt("start_time");
				g.adminLevel = jg.optInt("admin_level");
				// Only the type "group" maps to 0; every other type becomes 1.
				g.type = "group".equals(jg.getString("type")) ? 0 : 1;
				GroupInvitation inv=new GroupInvitation();
				inv.group=g;
				// inviter is null when the invited_by uid has no matching profile in "u".
				inv.inviter=users.get(jg.getInt("invited_by"));
				inv.size=jg.getInt("members_count");
				groups.add(inv);
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
		return groups;
	}

	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if (callback==null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er=(ErrorResponse)result;
			callback.fail(er.errorCode, er.errorMessage);
		}else{
			callback.success((ArrayList<GroupInvitation>)result);
		}
	}

	public static interface Callback
	{

		public void success(ArrayList<GroupInvitation> result);
		public void fail(int ecode, String emsg);
	}

}
