/*
 * Builds a search screen whose action bar holds a single-line text box in place of a title. Each
 * editor action trims the text and hands it to the NewsView. The NewsView loads the first page
 * only when the query is not empty.
 */
package com.syvitix.androidnmw5;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Searches all posts: a search box in the action bar over a NewsView in search mode. A query
 * runs when the box's search key (or Enter) is pressed.
 */
public class NewsfeedSearchActivity extends SherlockFragmentActivity {
	private NewsView view;
	private EditText searchBox;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		view = new NewsView(this, true);
		view.initWithSearch();
		setContentView(view);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		searchBox = new EditText(bar.getThemedContext());
		searchBox.setId(R.id.search_box);
		searchBox.setHint(R.string.search);
		searchBox.setSingleLine(true);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Any editor action runs the search, whether it comes from the keyboard's search key or
		// from Enter; returning true marks the action as handled.
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Trimming means "  cats " searches for "cats", and a box holding only spaces
				// counts as empty.
				search(v.getText().toString().trim());
				return true;
			}
		});
		bar.setCustomView(searchBox, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
		bar.setDisplayShowCustomEnabled(true);
		// Focus goes to the box at once so typing starts there.
		searchBox.requestFocus();
	}

	/** An empty query only clears the spinner; any other loads its first page. */
	private void search(String q) {
		view.setSearchQuery(q);
		if (q.length() > 0) {
			view.loadData(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume so code reading Global.currentContext sees this screen while it is
		// in front.
		Global.currentContext = this;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
