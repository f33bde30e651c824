/*
 * Shows a yes/no dialog for a failed entry in Global.errPosts, from an invisible activity that
 * finishes itself at once. Both answers cancel notification 200 and remove the entry at the
 * intent's "idx" extra. Yes also calls post() on the removed entry; no only drops it.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class UploadErrorActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that the window comes up translucent
		// and untitled.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		View v=new View(this);
		setContentView(v);
		makeDlg();
	}
	public void makeDlg(){
		// The activity finishes before the dialog is built, and the dialog is built on
		// Global.currentContext rather than on this activity.
		finish();
		AlertDialog.Builder dlg=new VKAlertDialog.Builder(Global.currentContext);
		 dlg.setMessage(R.string.uploading_photo_alert);
		 dlg.setTitle(R.string.uploading_photo_err);
		 dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(200);
				// Without an "idx" extra this is 0, the first waiting entry.
				int idx=getIntent().getIntExtra("idx", 0);
				Global.errPosts.remove(idx).post();
			}
		});
		 dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(200);
				int idx=getIntent().getIntExtra("idx", 0);
				Global.errPosts.remove(idx);
			}
		});
		dlg.show();
	}

}
