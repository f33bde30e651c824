/*
 * Pages through a group's members with one execute call that fetches a slice of member ids and
 * then their profiles, with online status and a photo. The constructor formats the script from
 * gid, offset, count and the photo field. parse returns the total count and this page's profiles
 * as a two-element array, which invokeCallback unpacks for the callback. A null parse result
 * reaches the callback as error -1.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetMembers extends APIRequest
{
	/**
	 * Format slots: %1$d is gid, %2$d offset, %3$d count and %4$s the photo field. For example,
	 * gid 10, offset 0 and count 50 on a screen with density 2 put "online,photo_medium_rec" into
	 * fields.
	 */
	private static String CODE="var l=API.groups.getMembers({gid:\"%1$d\",offset:%2$d,count:%3$d});return {count:l.count,users:API.users.get({uids:l.users,fields:\"online,%4$s\"})};";
	Callback callback;

	public GroupsGetMembers(int gid, int offset, int count)
	{
		super("execute");
		param("code", String.format(CODE, gid, offset, count, Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"));
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o)
			{
				parse(o);
			}

			@Override
			public void fail(int ecode, String emsg)
			{
				if (callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o)
	{
		try {
			Vector<UserProfile> r=new Vector<UserProfile>();
			JSONArray a=o.getJSONObject("response").optJSONArray("users");
			if(a!=null){
				for(int i=0;i<a.length();i++){
					JSONObject jp=a.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=jp.getString("first_name");
					p.lastName=jp.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					p.uid=jp.getInt("uid");
					p.online=Global.getUserOnlineStatus(jp);
					r.add(p);
				}
			}
			// Element 0 holds the total member count and element 1 this page's profiles;
			// invokeCallback depends on this order.
			return new Object[]{o.getJSONObject("response").getInt("count"), r};
		} catch (Exception x) {
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result)
	{
		if (callback==null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er=(ErrorResponse)result;
			callback.fail(er.errorCode, er.errorMessage);
		}else if (result==null) {
			callback.fail(-1, "Parse error");
		}else{
			Object[] r=(Object[])result;
			callback.success((Integer)r[0], (Vector<UserProfile>)r[1]);
		}
	}

	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}

	public static interface Callback
	{
		public void success(int count, Vector<UserProfile> users);
		public void fail(int ecode, String emsg);
	}
}
