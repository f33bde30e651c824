/*
 * Fetches a page's HTML and title by sending an execute request whose code string calls
 * API.pages.get, with the constructor choosing the lookup: by page id and owner, by title alone
 * with global set, or by title and owner. parse copies the response's html and title into a
 * two-element array, or returns null if either is absent. invokeCallback then turns an
 * ErrorResponse or null into fail and the array into success(html, title).
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import org.json.JSONObject;

public class PagesGetHTML extends APIRequest {

	public interface Callback{
		void success(String html, String title);
		void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public PagesGetHTML(int oid, int pageID) {
		super("execute");
		// A negative oid selects the gid key and a positive or zero oid the mid key, always with
		// the absolute value; for example oid -42 and pageID 7 give pid:7,gid:42.
		param("code", String.format("var p=API.pages.get({pid:%d,%sid:%d,need_html:1}); return {html:p.html,title:p.title};", pageID, oid<0 ? "g" : "m", Math.abs(oid)));
		handler(new APIHandler() {
			
			@Override
			public void success(JSONObject resp) {
				PagesGetHTML.this.parse(resp);
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public PagesGetHTML(String title) {
		super("execute");
		// Backslashes and double quotes are escaped so the title fits inside the quoted literal in
		// the execute code. %1$s reuses the same title as the echoed title field.
		param("code", String.format("return {html:API.pages.get({title:\"%s\",global:1,need_html:1}).html, title:\"%1$s\"};", title.replace("\\", "\\\\").replace("\"", "\\\"")));
		handler(new APIHandler() {

			@Override
			public void success(JSONObject resp) {
				PagesGetHTML.this.parse(resp);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if (callback != null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public PagesGetHTML(int oid, String title) {
		super("execute");
		// Escaping matches the title-only constructor; %1$s is used twice for lookup and echo,
		// while %2$s and %3$d supply the g or m prefix and the absolute owner id.
		param("code", String.format("return {html:API.pages.get({title:\"%1$s\",%2$sid:%3$d,need_html:1}).html, title:\"%1$s\"};", title.replace("\\", "\\\\").replace("\"", "\\\""), oid<0 ? "g" : "m", Math.abs(oid)));
		handler(new APIHandler() {
			
			@Override
			public void success(JSONObject resp) {
				PagesGetHTML.this.parse(resp);
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	@Override
	public Object parse(JSONObject r) {
		try{
			// Index 0 holds the HTML and index 1 the title, the order invokeCallback relies on.
			return new String[]{
					r.getJSONObject("response").getString("html"),
					r.getJSONObject("response").getString("title")
			};
		}catch(Exception x){
			return null;
		}
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(result==null){
				// -1 with a fixed message reports a reply that parse could not read, as opposed to
				// an error code sent by the server.
				callback.fail(-1, "Parse error");
			}else{
				String[] r=(String[])result;
				callback.success(r[0], r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
