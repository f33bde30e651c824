/*
 * Shows a status text and, when the intent carries "can_edit", lets the user edit and send it. The
 * "status" extra fills the editor. Only in edit mode do the send and cancel buttons appear in the
 * action bar and the keyboard open. Sending posts the text through status.set and, on success,
 * returns it as the "status" result extra. On phones the button margins follow the screen
 * orientation, both at creation and on each later configuration change.
 */
package com.syvitix.androidnmw5;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;

import org.json.JSONObject;

public class StatusActivity extends SherlockActivity {

	EditText edit;
	Button sendBtn, cancelBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		edit = new EditText(this);
		edit.setText(getIntent().getStringExtra("status"));
		// Without "can_edit" the editor is disabled, so the text is read-only.
		edit.setEnabled(getIntent().hasExtra("can_edit"));
		edit.setTextColor(0xff000000);
		edit.setBackgroundColor(0xffffffff);
		// 10 density units, so at a density of 2 the padding is 20 px on every side.
		int padding = (int) (10 * Global.displayDensity);
		edit.setPadding(padding, padding, padding, padding);
		edit.setGravity(Gravity.TOP);
		setContentView(edit);

		if (getIntent().hasExtra("can_edit")) {
			// The buttons sit in the action bar, in a row that gives them their layout params.
			LinearLayout bar = new LinearLayout(this);
			sendBtn = new Button(this);
			sendBtn.setText(R.string.send);
			bar.addView(sendBtn);
			sendBtn.setShadowLayer(0.0000001f, 0, -1, 0xFF4987C1);
			// Layout params exist only after addView, so they are read after the button is added
			// to the row.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sendBtn.getLayoutParams();
			lp.bottomMargin = lp.topMargin = Global.scale(3f);
			lp.width = Global.scale(91f);

			cancelBtn = new Button(this);
			cancelBtn.setText(R.string.cancel);
			bar.addView(cancelBtn);
			getSupportActionBar().setCustomView(bar);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			lp = (LinearLayout.LayoutParams) cancelBtn.getLayoutParams();
			lp.bottomMargin = lp.topMargin = Global.scale(3f);
			lp.width = Global.scale(80f);
			lp.leftMargin = Global.scale(1f);

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			sendBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					sendIt();
				}
			});

			// Asks for the soft keyboard 100 ms later, through the editor's message queue.
			edit.postDelayed(new Runnable() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(edit, 0);
				}
			}, 100);
			// Applies the orientation margins once at start, because onConfigurationChanged only
			// reports later changes.
			changeConfig(getResources().getConfiguration());
		}
	}

	/**
	 * The progress dialog cannot be cancelled. On failure it is only dismissed and the screen
	 * stays open with the text, so the user can send again.
	 */
	public void sendIt() {
		final ProgressDialog pdlg = new ProgressDialog(this);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.setCancelable(false);
		pdlg.show();

		new APIRequest("status.set").param("text", edit.getText().toString()).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject j) {
				pdlg.dismiss();
				Intent intent = new Intent();
				intent.putExtra("status", edit.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void fail(int code, String message) {
				pdlg.dismiss();
			}
		}).exec(this);
	}

	@Override
	public void onConfigurationChanged(Configuration cfg) {
		super.onConfigurationChanged(cfg);
		// The buttons exist only in edit mode, so changeConfig would have nothing to adjust
		// otherwise.
		if (getIntent().hasExtra("can_edit"))
			changeConfig(cfg);
	}

	/**
	 * Tablets keep their margins. On phones, landscape gives -3 above and below and -2 on the
	 * inner side (right of send, left of cancel), and portrait gives 3 and 0. This replaces the
	 * 1-unit left margin that onCreate set on cancel.
	 */
	private void changeConfig(Configuration cfg) {
		if (!Global.isTablet) {
			boolean horizontal = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) sendBtn.getLayoutParams();
			lp.bottomMargin = lp.topMargin = Global.scale(horizontal ? -3 : 3);
			lp.rightMargin = Global.scale(horizontal ? -2 : 0);
			sendBtn.setLayoutParams(lp);
			lp = (ViewGroup.MarginLayoutParams) cancelBtn.getLayoutParams();

			lp.bottomMargin = lp.topMargin = Global.scale(!horizontal ? 3 : -3);
			lp.leftMargin = Global.scale(!horizontal ? 0 : -2);
			cancelBtn.setLayoutParams(lp);
		}
	}

}
