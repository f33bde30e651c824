/*
 * Hosts a VideoListView for the user id and list type taken from the intent, defaulting to the
 * current user and type 0, and on tablets refreshes the list on every resume.
 */
package com.syvitix.androidnmw5;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class VideoListActivity extends SherlockActivity{
	VideoListView view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view=new VideoListView(this, getIntent().getIntExtra("uid", Global.uid), getIntent().getIntExtra("type", 0));
		setContentView(view);
		// Only the presence of the "select" extra matters, not its value.
		view.selectMode=getIntent().hasExtra("select");
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are ignored.
	}
	@Override
	public void onResume() {
		super.onResume();
		if(Global.isTablet)
			view.invalidateList();
	}
}
