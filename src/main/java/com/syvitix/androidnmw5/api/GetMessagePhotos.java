/*
 * Requests one message's attachments and geo field through an "execute" script and builds a sorted
 * list of Attachment objects for a Callback. parse converts each returned attachment with
 * Attachment.parse and appends a GeoAttachment when geo is present. invokeCallback reports an
 * ErrorResponse or a null parse result as a failure and otherwise passes the list on.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Attachment;
import com.syvitix.androidnmw5.GeoAttachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessagePhotos extends APIRequest{

	Callback callback;
	
	public GetMessagePhotos(int mid){
		super("execute");
		param("code", String.format("var m=API.messages.getById({mid:%d,photo_sizes:1})[1]; return {a:m.attachments,g:m.geo};", mid));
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
			ArrayList<Attachment> list=new ArrayList<Attachment>();
			JSONArray atts=r.getJSONObject("response").optJSONArray("a");
			if(atts!=null){
				for(int i=0;i<atts.length();i++){
					// The -1 is passed unchanged to Attachment.parse.
					list.add(Attachment.parse(atts.getJSONObject(i), -1));
				}
			}
			if(!r.getJSONObject("response").isNull("g")){
				// Coordinates arrive as one space-separated string with latitude first, so "55.7
				// 37.6" gives lat 55.7 and lon 37.6.
				String[] point=r.getJSONObject("response").getJSONObject("g").getString("coordinates").split(" ");
				GeoAttachment ga=new GeoAttachment();
				ga.lat=Double.parseDouble(point[0]);
				ga.lon=Double.parseDouble(point[1]);
				list.add(ga);
			}
			Attachment.sort(list);
			return list;
		}catch(Exception x){
			
		}
		return null;
	}
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				callback.success((ArrayList<Attachment>) result);
			}
		}
	}
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	public interface Callback{
		public void fail(int ecode, String emsg);
		public void success(ArrayList<Attachment> attachments);
	}
}
