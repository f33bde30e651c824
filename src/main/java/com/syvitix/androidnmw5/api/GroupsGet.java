/*
 * Fetches a user's groups through groups.get, asking for extended data and start dates, and turns
 * the response into a list of Group objects for a Callback. The constructor sets the parameters
 * and a handler that sends failures to the callback when one is set. parse builds the list, and
 * invokeCallback passes that list, or an ErrorResponse, to the callback stored by setCallback. If
 * parsing throws, the exception is logged and null is returned.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGet extends APIRequest
{
	Callback callback;

	public GroupsGet(int uid)
	{
		super("groups.get");
		param("uid", uid).param("extended", 1).param("fields", "start_date");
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
			ArrayList<Group> result=new ArrayList<Group>();
			JSONArray a=o.optJSONArray("response");
			if(a!=null){
				// Index 0 of the response array is skipped. Each element from index 1 on must be
				// an object with gid, name, is_closed and the chosen photo field, or the whole
				// parse fails.
				for(int i=1;i<a.length();i++){
					JSONObject gr=a.getJSONObject(i);
					Group g=new Group();
					g.id=gr.getInt("gid");
					g.name=gr.getString("name");
					g.isAdmin=gr.optInt("is_admin", 0)>0;
					g.adminLevel = gr.optInt("admin_level");
					g.isClosed=gr.getInt("is_closed");
					g.photo=gr.getString(Global.displayDensity>1 ? "photo_medium" : "photo");
					g.type = 0;
					g.startTime = gr.optInt("start_date");
					g.adminLevel = gr.optInt("admin_level");
					// type stays 0 unless the string is "event", which gives 1, or "page", which
					// gives 2.
					if("event".equals(gr.optString("type")))
						g.type = 1;
					if("page".equals(gr.optString("type")))
						g.type = 2;
					result.add(g);
				}
			}
			return result;
		} catch (Exception x) {
			Log.w("vk", x);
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
		}else{
			callback.success((ArrayList<Group>)result);
		}
	}

	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}

	public static interface Callback
	{
		public void success(ArrayList<Group> groups);
		public void fail(int ecode, String emsg);
	}
}
