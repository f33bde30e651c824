/*
 * Loads several groups by id through groups.getById and returns them as a Group array in response
 * order. parse turns each response object into a Group. invokeCallback reports a null parse result
 * as error code -1 with "Parse error".
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetById extends APIRequest
{
	Callback callback;

	public GroupsGetById(int[] gids)
	{
		super("groups.getById");
		// Builds a comma-separated id list. For {5, 7} the loop gives ",5,7" and substring(1)
		// drops the leading comma to leave "5,7". gids must hold at least one id, because
		// substring(1) on "" throws.
		String s="";
		for (int g : gids) {
			s+=","+g;
		}
		s=s.substring(1);
		param("gids", s);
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
			 JSONArray a=o.getJSONArray("response");
			 Group[] groups=new Group[a.length()];
			 for(int i=0;i<a.length();i++){
				 JSONObject jo=a.getJSONObject(i);
				 Group group=new Group();
				 group.id=jo.getInt("gid");
				 group.name=jo.getString("name");
				 group.photo=jo.getString(Global.displayDensity>1 ? "photo_medium" : "photo");
				 // is_admin is required here, and only the value 1 counts as admin.
				 group.isAdmin=jo.getInt("is_admin")==1;
				 group.isClosed=jo.getInt("is_closed");	
				 group.adminLevel = jo.optInt("admin_level");
				 group.startTime = jo.optInt("start_time");
				 groups[i]=group;
			 }
			 return groups;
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
			callback.success((Group[])result);
		}
	}

	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}

	public static interface Callback
	{
		public void success(Group[] groups);
		public void fail(int ecode, String emsg);
	}
}
