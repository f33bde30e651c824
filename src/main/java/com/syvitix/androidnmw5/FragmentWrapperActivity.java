/*
 * Uses a FrameLayout as its content and places the named fragment in it. The fragment is created
 * by reflection from its simple class name under the fragments package. On a restore, the fragment
 * manager has already re-added the fragment, so onCreate only looks it up again; this keeps the
 * field set for onActivityResult, which forwards results to it. The up button finishes the
 * activity.
 */
package com.syvitix.androidnmw5;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

/**
 * Hosts the fragment named by the "class" extra, looked up in the fragments package, with the
 * "args" bundle as its arguments; "overlaybar" lays the action bar over it.
 */
public class FragmentWrapperActivity extends SherlockFragmentActivity {
	private Fragment fragment;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		if (intent.getBooleanExtra("overlaybar", false)) {
			// A window feature must be requested before setContentView below.
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.fragment_wrapper);
		setContentView(content);
		if (icicle != null) {
			fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
			return;
		}
		try {
			// This needs a public no-argument constructor. Any failure ends in the catch,
			// including a missing "class" extra, which makes the name end in "null".
			fragment = (Fragment) Class.forName("com.syvitix.androidnmw5.fragments." + intent.getStringExtra("class")).newInstance();
		} catch (Exception x) {
			Log.w("vk", x);
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Bundle args = intent.getBundleExtra("args");
		// An empty Bundle is used rather than null, so the fragment can read its arguments without
		// a null check.
		fragment.setArguments(args == null ? new Bundle() : args);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, fragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		Global.currentContext = this;
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if (fragment != null) {
			// fragment stays null only if creation failed; in that case the activity is already
			// finishing.
			fragment.onActivityResult(reqCode, resCode, data);
		}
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
