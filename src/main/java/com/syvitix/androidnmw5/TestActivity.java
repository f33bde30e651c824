/*
 * Closes itself as soon as it is created, without showing anything.
 */
package com.syvitix.androidnmw5;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class TestActivity extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
