/*
 * Shows a board topic's comments as two-line rows of author and text. onCreateView sets the title
 * from the arguments, builds a ListView with its adapter and then asks board.getComments for 20
 * comments from the given offset, adding each to the adapter as it is parsed. Authors' names come
 * from PostViewFragment.name, given the whole response object with its extended data.
 */
package com.syvitix.androidnmw5.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A discussion board topic: its "title" and its comments from "offset", for group "gid", topic
 * "tid".
 */
public class BoardTopicViewFragment extends SherlockFragment {
	private ArrayAdapter<String[]> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// A missing title shows as empty instead of failing on toString.
		getSherlockActivity().setTitle(args.getCharSequence("title") == null ? "" : args.getCharSequence("title").toString());
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<String[]>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates simple_list_item_2 and sets text1 from the item; both
				// lines are then overwritten with author and text.
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
				return row;
			}
		};
		list.setAdapter(adapter);
		new APIRequest("board.getComments").param("gid", args.getInt("gid")).param("tid", args.getInt("tid"))
				.param("offset", args.getInt("offset")).param("count", 20).param("extended", 1).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				JSONObject r = root.optJSONObject("response");
				JSONArray items = r == null ? null : r.optJSONArray("items");
				// A reply without "response" or "items" adds nothing; the null test sits in the
				// loop condition.
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject c = items.optJSONObject(i);
					adapter.add(new String[]{PostViewFragment.name(r, c.optInt("from_id")), Global.replaceMentions(c.optString("text"))});
				}
			}

			@Override
			public void fail(int ecode, String emsg) {
				// The fragment may already be detached when the request fails, so the toast is
				// shown only while there is an activity.
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
		return list;
	}
}
