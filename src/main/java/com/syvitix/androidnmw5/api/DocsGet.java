/*
 * Fetches a page of documents owned by oid, with offset and count, and converts the reply into a
 * total count plus a Vector of Document objects. parse packs the two into an Object[] pair that
 * invokeCallback unpacks into success(count, docs); an ErrorResponse goes to fail, and a null
 * parse result goes to fail(-1, "Parse error").
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.VKApplication;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocsGet extends APIRequest {
	Callback callback;
	public DocsGet(int uid, int offset, int count) {
		super("docs.get");
		param("oid", uid).param("offset", offset).param("count", count);
		handler(new APIHandler() {
			@Override public void success(JSONObject o) {
				parse(o);
			}
			@Override public void fail(int ecode, String emsg) {
				if (callback != null) {
					callback.fail(ecode, emsg);
				}
			}			
		});
	}

	@Override
	public Object parse(JSONObject r) {
		try {
			Vector<Document> resp = new Vector<Document>();
			int count = 0;
			// If response is absent or not an array, optJSONArray returns null and the result is
			// count 0 with an empty vector, not an error.
			JSONArray raw = r.optJSONArray("response");
			if (raw != null) {
				// Element 0 holds the total count, and the documents start at index 1.
				count = raw.getInt(0);
				for (int i = 1; i < raw.length(); ++i) {
					JSONObject j = raw.getJSONObject(i);
					Document d = new Document();
					d.did = j.getInt("did");
					d.oid = j.getInt("owner_id");
					d.title = j.getString("title");
					d.size = j.getInt("size");
					d.ext = j.getString("ext");
					d.url = j.getString("url");
					// thumb is optional and null when absent, as DocumentsFragment tests.
					d.thumb = j.optString("thumb", null);
					// Formats the byte size for display using the application's resources, so
					// VKApplication.context must be set before parse runs.
					d.size_str = Global.langFileSize(d.size, VKApplication.context.getResources());
					resp.add(d);
				}
			}
			return new Object[] {count, resp};
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public void invokeCallback(Object raw_result) {
		if (callback != null) {
			if (raw_result instanceof APIRequest.ErrorResponse) {
				APIRequest.ErrorResponse err = (APIRequest.ErrorResponse)raw_result;
				callback.fail(err.errorCode, err.errorMessage);				
			} else if (raw_result == null) {
				callback.fail(-1, "Parse error");
			} else {
				Object[] res = (Object[]) raw_result;
				callback.success((Integer)res[0], (Vector<Document>)res[1]);
			}
		}
	}
	
	public static interface Callback {
		public void success(int count, Vector<Document> docs);
		public void fail(int ecode, String emsg);
	}
	public APIRequest setCallback(Callback _callback) {
		callback = _callback;
		return this;
	}

}
