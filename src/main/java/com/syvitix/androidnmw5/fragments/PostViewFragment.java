/*
 * onCreateView reads the entry, sets it as a header over a list of comments and starts
 * loadComments. request() picks the API methods for a photo, a video or a wall post, so loading
 * and sending share one choice. A sent comment is added to the list locally rather than by a
 * reload. sentLikes and sentLiked record what was last broadcast, so sendUpdated runs after every
 * comment, while onPause sends only if the like state changed since.
 */
package com.syvitix.androidnmw5.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.NewsItemView;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.data.Posts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One post ("entry") with its comments under it and a box to add one; "comment" puts the cursor
 * in the box. With "photo_viewer" the entry is a photo (postID its pid), and type 2 is a video;
 * otherwise it is a wall post. A new comment or a changed like is sent as POST_UPDATED.
 */
public class PostViewFragment extends SherlockFragment {
	private NewsEntry e;
	private ArrayAdapter<String[]> adapter;
	private EditText commentText;
	/**
	 * Likes count and liked flag (entry flag 8) as last broadcast, or as the entry came in.
	 */
	private int sentLikes;
	private boolean sentLiked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		e = getArguments().getParcelable("entry");
		sentLikes = e.numLikes;
		sentLiked = e.flag(8);
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSherlockActivity().setTitle(R.string.comments);
		View v = inflater.inflate(R.layout.post_view, container, false);
		ListView list = (ListView) v.findViewById(R.id.post_view_comments);
		NewsItemView header = (NewsItemView) inflater.inflate(R.layout.news_item, list, false);
		header.setData(e, false);
		// isSelectable false: the entry header cannot be clicked as a row.
		list.addHeaderView(header, null, false);
		// Rows are {author name, text}; the base getView would fill text1 with the array's
		// toString, so both lines are set here.
		adapter = new ArrayAdapter<String[]>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
				return row;
			}
		};
		list.setAdapter(adapter);
		commentText = (EditText) v.findViewById(R.id.post_view_comment_text);
		v.findViewById(R.id.post_view_comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendComment();
			}
		});
		if (getArguments().getBoolean("comment"))
			commentText.requestFocus();
		loadComments();
		return v;
	}

	private boolean isPhoto() {
		return getArguments().getBoolean("photo_viewer");
	}

	/** The request of the entry's kind ("get" or the adding one) with its item's ids. */
	private APIRequest request(boolean add) {
		if (isPhoto())
			return new APIRequest(add ? "photos.createComment" : "photos.getComments").param("owner_id", e.ownerID).param("pid", e.postID);
		if (e.type == 2)
			return new APIRequest(add ? "video.createComment" : "video.getComments").param("owner_id", e.ownerID).param("vid", e.postID);
		return new APIRequest(add ? "wall.addComment" : "wall.getComments").param("owner_id", e.ownerID).param("post_id", e.postID);
	}

	private void loadComments() {
		// One request for up to 100 comments; "extended" asks for the reply to carry the profiles
		// and groups that name() looks authors up in.
		request(false).param("count", 100).param("extended", 1).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				JSONObject r = root.optJSONObject("response");
				JSONArray items = r == null ? null : r.optJSONArray("items");
				// A reply without items is dropped, and so is any reply that comes after the
				// fragment has left its activity.
				if (items == null || getActivity() == null)
					return;
				// The list is replaced, not added to.
				adapter.clear();
				for (int i = 0; i < items.length(); i++) {
					JSONObject c = items.optJSONObject(i);
					adapter.add(new String[]{name(r, c.optInt("from_id")), Global.replaceMentions(c.optString("text"))});
				}
			}

			@Override
			public void fail(int ecode, String emsg) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
	}

	/** The author's name from the reply's "profiles" (uid) or "groups" (gid, negative from_id). */
	static String name(JSONObject r, int from) {
		// A positive from_id is a user matched by uid, and a negative one is a group matched by
		// gid = -from_id; for example, -42 finds the group with gid 42 and returns its "name".
		// Zero, a missing list or no match gives "".
		JSONArray a = r.optJSONArray(from > 0 ? "profiles" : "groups");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject p = a.optJSONObject(i);
			if (from > 0 && p.optInt("uid") == from)
				return p.optString("first_name") + " " + p.optString("last_name");
			if (from < 0 && p.optInt("gid") == -from)
				return p.optString("name");
		}
		return "";
	}

	private void sendComment() {
		final String text = commentText.getText().toString().trim();
		if (text.length() == 0)
			return;
		// Photo and video comments take the text as "message", wall comments as "text".
		request(true).param(isPhoto() || e.type == 2 ? "message" : "text", text).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				if (getActivity() == null)
					return;
				commentText.setText("");
				// The new comment shows at once under the name stored as "username" in those
				// preferences, or an empty name if none is stored.
				adapter.add(new String[]{getActivity().getSharedPreferences((String) null, 0).getString("username", ""), text});
				e.numComments++;
				// This also resets the sent snapshot, so onPause sends again only for a later like
				// change.
				sendUpdated();
			}

			@Override
			public void fail(int ecode, String emsg) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	/** The extras NewsFragment and ProfileFragment read: ids, counts and the user's marks. */
	private void sendUpdated() {
		sentLikes = e.numLikes;
		sentLiked = e.flag(8);
		Intent intent = new Intent(Posts.ACTION_POST_UPDATED_BROADCAST);
		intent.putExtra("owner_id", e.ownerID);
		intent.putExtra("post_id", e.postID);
		intent.putExtra("likes", e.numLikes);
		intent.putExtra("comments", e.numComments);
		intent.putExtra("retweets", e.numRetweets);
		intent.putExtra("liked", e.flag(8));
		// Entry flag 4 goes out as "retweeted", flag 8 as "liked".
		intent.putExtra("retweeted", e.flag(4));
		getActivity().sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
	}

	@Override
	public void onPause() {
		super.onPause();
		// the header's like button changes the entry itself
		if (e.numLikes != sentLikes || e.flag(8) != sentLiked)
			sendUpdated();
	}
}
