/*
 * Hosts a UserListView for the list type in the "type" argument. onAttach creates it with the
 * whole arguments bundle and starts loading, and onCreateView returns that same instance.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvitix.androidnmw5.UserListView;

public class UserListFragment extends SherlockFragment
{
	private UserListView view;
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// getArguments() must not be null; a missing "type" reads as 0.
		view=new UserListView(act, getArguments().getInt("type"), getArguments());
		SherlockFragmentActivity activity=getSherlockActivity();
		activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Uses the "title" argument, or an empty title when it is absent.
		activity.setTitle(getArguments().containsKey("title") ? getArguments().getCharSequence("title").toString() : "");
		view.loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}
}
