/*
 * Works in two modes chosen by the intent action. With "syncsettings" it shows only a
 * single-choice dialog and never sets its layout; otherwise it shows the sign-in form. signIn()
 * checks the fields on the UI thread, then signs in and loads the user's name and photo on a
 * background thread. Back on the UI thread it shows an error, or opens the main screen and closes.
 * The sign-in button stays disabled during an attempt, so a second attempt cannot start alongside
 * it.
 */
package com.syvitix.androidnmw5;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.json.JSONObject;

/**
 * Sign-in with login and password. Started with the action "syncsettings", it instead asks for
 * the contacts-sync option and returns it as "option".
 */
public class WelcomeActivity extends SherlockActivity {
	private EditText login, password;
	private TextView error;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if ("syncsettings".equals(getIntent().getAction())) {
			askSyncOption();
			return;
		}
		setContentView(R.layout.welcome);
		login = (EditText) findViewById(R.id.welcome_login);
		password = (EditText) findViewById(R.id.welcome_password);
		error = (TextView) findViewById(R.id.welcome_error);
		findViewById(R.id.welcome_sign_in).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void askSyncOption() {
		new VKAlertDialog.Builder(this)
				.setTitle(R.string.sync_title)
				.setSingleChoiceItems(R.array.sync_options, Auth.getCurrentSyncOption(this), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing saves the option and sets the result before dismissing. Any
						// dismissal, the back key included, finishes the activity, so cancelling
						// leaves the default canceled result.
						Auth.setSyncOption(WelcomeActivity.this, which);
						setResult(RESULT_OK, new Intent().putExtra("option", which));
						dialog.dismiss();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	private void signIn() {
		// The login is trimmed but the password is not, so spaces in a password are kept.
		final String l = login.getText().toString().trim(), p = password.getText().toString();
		if (l.length() == 0 || p.length() == 0) {
			error.setText(R.string.welcome_empty);
			return;
		}
		error.setText("");
		findViewById(R.id.welcome_sign_in).setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				int result;
				try {
					// 0 means success; any other value is the string resource to show, so wrong
					// credentials and thrown errors get different messages.
					result = Auth.signIn(WelcomeActivity.this, l, p) ? 0 : R.string.welcome_wrong;
				} catch (Exception x) {
					Log.w("vk", x);
					result = R.string.err_text;
				}
				// The profile load runs synchronously on this background thread, before the main
				// screen opens, so the name and photo are stored by then.
				if (result == 0) {
					loadUserInfo();
				}
				final int res = result;
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.welcome_sign_in).setEnabled(true);
						if (res != 0) {
							error.setText(res);
							return;
						}
						startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
						finish();
					}
				});
			}
		}).start();
	}

	/** Stores the user's name and photo, which the menu and the other screens show. */
	private void loadUserInfo() {
		new APIRequest("users.get").param("uids", Global.uid).param("fields", Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec").handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				// The photo key follows the same density choice as the request, so the field asked
				// for is the one read; a missing field is stored as an empty string.
				JSONObject u = root.optJSONArray("response").optJSONObject(0);
				getSharedPreferences((String) null, 0).edit()
						.putString("username", u.optString("first_name") + " " + u.optString("last_name"))
						.putString("userphoto", u.optString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"))
						.commit();
			}
		}).execSync();
	}
}
