/*
 * Builds a two-field form in code for a video passed in EXTRA_STREAM, and closes at once when none
 * was passed. The send menu item packs the title and description into a string map. It starts
 * UploaderService with the file URI as a string, the video type and that map, then closes without
 * waiting; the upload itself runs in the service. The up button closes without sending.
 */
package com.syvitix.androidnmw5;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

/**
 * Adds the video in EXTRA_STREAM to the user's videos under the title and description typed here:
 * UploaderService uploads it (type 2, video.save).
 */
public class SendActivity extends SherlockActivity{
	private Uri file;
	private EditText name, descr;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		file=getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		if(file==null){
			finish();
			return;
		}
		setTitle(R.string.share_video_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LinearLayout form=new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		int p=Global.scale(12);
		form.setPadding(p, p, p, p);
		name=new EditText(this);
		name.setHint(R.string.video_name_hint);
		name.setSingleLine();
		form.addView(name);
		descr=new EditText(this);
		descr.setHint(R.string.video_descr_hint);
		descr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		descr.setMinLines(3);
		form.addView(descr);
		setContentView(form);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Any item other than up counts as send, since the menu only holds the one send item.
		if(item.getItemId()==android.R.id.home)
			finish();
		else
			send();
		return true;
	}

	private void send(){
		HashMap<String, String> params=new HashMap<String, String>();
		// Both fields go as typed, empty ones included; nothing here checks them.
		params.put("name", name.getText().toString());
		params.put("description", descr.getText().toString());
		Intent intent=new Intent(this, UploaderService.class);
		// The URI travels as its string form, not as a Uri object.
		intent.putExtra("file", file.toString());
		intent.putExtra("type", UploaderService.TYPE_VIDEO);
		intent.putExtra("req_params", params);
		startService(intent);
		finish();
	}
}
