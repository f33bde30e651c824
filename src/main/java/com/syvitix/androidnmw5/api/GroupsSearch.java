/*
 * Searches groups by text, with paging, through groups.search and returns the page of matches plus
 * the total hit count. parse reads the count from element 0 of the response array and builds Group
 * objects from the remaining elements, packing them as {list, total}. invokeCallback unpacks that
 * pair for the callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsSearch extends APIRequest
{
	Callback callback;

	public GroupsSearch(String q, int offset, int count)
	{
		super("groups.search");
		param("q", q).param("offset", offset).param("count", count);
		param("fields", "start_time");
	}

	@Override
	public Object parse(JSONObject o)
	{
		try {
			Vector<Group> result=new Vector<Group>();
			// If there is no response array, the result is an empty list with total 0 rather than
			// a failure.
			JSONArray a=o.optJSONArray("response");
			if(a!=null)
			{
				//В запросах groups.search первый элемент массива - это количество групп подходящих строке запроса, а не gid
				//Пока оставим так, но зависиимость от расположения неприятна. 
				for(int i=1;i<a.length();i++)
				{
					JSONObject gr=a.getJSONObject(i);
					Group g=new Group();
					g.id=gr.getInt("gid");
					g.name=gr.getString("name");
					g.isAdmin=gr.optInt("is_admin", 0)==1;
					g.isClosed=gr.getInt("is_closed");
					g.startTime = gr.optInt("start_time");
					g.adminLevel = gr.optInt("admin_level");
					g.photo=gr.getString(Global.displayDensity>1 ? "photo_medium" : "photo");
					// type defaults to 0; "event" gives 1 and "page" gives 2. is_admin counts only
					// when it is exactly 1.
					g.type = 0;
					if("event".equals(gr.optString("type")))
						g.type = 1;
					if("page".equals(gr.optString("type")))
						g.type = 2;
					result.add(g);
				}
				// For example, a response of [120, {...}, {...}] yields two groups and a total of
				// 120.
				return new Object[]{result, a.getInt(0)};
			}
			else
			{
				return new Object[]{result, 0};
			}
		} catch (Exception ignore) {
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
			Object[] r=(Object[])result;
			callback.success((List<Group>)r[0], (Integer)r[1]);
		}
	}

	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}

	public static interface Callback
	{
		public void success(List<Group> groups, int total);
		public void fail(int ecode, String emsg);
	}
}
