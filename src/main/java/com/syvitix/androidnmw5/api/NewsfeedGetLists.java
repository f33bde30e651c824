/*
 * Loads the user's custom news feed lists as NewsfeedList objects, each holding an ID and a title.
 * parse never returns null: an exception stops the loop and returns whatever was built so far,
 * possibly nothing. As a result, invokeCallback reports success even for a malformed response, and
 * fail() is reached only through an ErrorResponse.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.NewsfeedList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedGetLists extends APIRequest {

	public NewsfeedGetLists(){
		super("newsfeed.getLists");
	}
	@Override
	public Object parse(JSONObject obj) {
		ArrayList<NewsfeedList> lists=new ArrayList<NewsfeedList>();
		try{
			JSONArray ja=obj.getJSONArray("response");
			// the first element is skipped
			for(int i=1;i<ja.length();i++){
				JSONObject jl=ja.getJSONObject(i);
				lists.add(new NewsfeedList(jl.getInt("id"), jl.getString("title")));
			}
		}catch(Exception x){}
		return lists;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof APIRequest.ErrorResponse){
				APIRequest.ErrorResponse er=(APIRequest.ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((ArrayList<NewsfeedList>)result);
			}
		}
	}

	Callback callback;

	public static interface Callback{
		public void success(ArrayList<NewsfeedList> lists);
		public void fail(int ecode, String emsg);
	}
}
