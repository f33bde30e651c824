/*
 * Sends polls.getVoters for one answer and returns that answer's page of voters as a count plus
 * UserProfile objects. The constructor keeps answerID in a field because parse must find the
 * matching entry among the reply's answers rather than take the first one. The handler forwards
 * server errors to Callback.fail. parse returns null on any malformed entry, and invokeCallback
 * reports that as fail(-1, "Parse error").
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of the users who chose one answer of a poll. The reply holds one entry per
 * requested answer, {answer_id, users}, where users is [count, profile, ...].
 */
public class PollsGetVoters extends APIRequest {

	Callback callback;
	/**
	 * Read by parse to pick the reply entry whose answer_id equals it.
	 */
	int answerID;

	public PollsGetVoters(int oid, int pollID, int answerID, int offset, int count) {
		super("polls.getVoters");
		this.answerID = answerID;
		param("owner_id", oid).param("poll_id", pollID).param("answer_ids", answerID);
		param("offset", offset).param("count", count);
		// The photo field requested here must match the key parse reads.
		param("fields", "online," + (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"));
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if (callback != null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			Vector<UserProfile> r = new Vector<UserProfile>();
			int count = 0;
			JSONArray answers = o.getJSONArray("response");
			JSONArray a = null;
			// Stops at the first matching answer. An entry without answer_id reads as 0 and so
			// could match an answerID of 0.
			for (int i = 0; i < answers.length(); i++) {
				if (answers.getJSONObject(i).optInt("answer_id") == answerID) {
					a = answers.getJSONObject(i).optJSONArray("users");
					break;
				}
			}
			if (a != null) {
				// Element 0 is the number of voters and profiles start at index 1.
				count = a.getInt(0);
				for (int i = 1; i < a.length(); i++) {
					JSONObject jp = a.getJSONObject(i);
					UserProfile p = new UserProfile();
					// first_name, last_name, the photo key and uid are required, so one bad
					// profile makes parse return null for the whole page.
					p.firstName = jp.getString("first_name");
					p.lastName = jp.getString("last_name");
					p.fullName = p.firstName + " " + p.lastName;
					p.photo = jp.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
					p.uid = jp.getInt("uid");
					p.online = Global.getUserOnlineStatus(jp);
					r.add(p);
				}
			}
			// Count comes first, then users, and invokeCallback casts them in that order. An
			// answer missing from the reply gives 0 and an empty Vector.
			return new Object[]{count, r};
		} catch (Exception x) {
		}
		// Exceptions are swallowed without logging and end here as null.
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		// Without a callback the result is dropped.
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		} else if (result == null) {
			callback.fail(-1, "Parse error");
		} else {
			Object[] r = (Object[]) result;
			callback.success((Integer) r[0], (Vector<UserProfile>) r[1]);
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public static interface Callback {
		public void success(int count, Vector<UserProfile> users);

		public void fail(int ecode, String emsg);
	}
}
