/*
 * Lists the gallery entry first and the caller's custom labels after it. The first row launches
 * the system content picker for any image type. The picker's Uri comes back through
 * onActivityResult and is returned as this activity's result. Any other row returns result code 1
 * with "option" set to its index in the custom list.
 */
package com.syvitix.androidnmw5;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

/**
 * Picks an image with the system picker and returns its Uri as the data of RESULT_OK. The
 * "custom" entries are listed after the picker's; choosing one returns result code 1 with its
 * index as "option".
 */
public class ImagePickerActivity extends SherlockActivity {
	private static final int PICK_RESULT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.image_picker_gallery));
		ArrayList<String> custom = getIntent().getStringArrayListExtra("custom");
		if (custom != null)
			items.addAll(custom);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, PICK_RESULT);
					return;
				}
				Intent result = new Intent();
				// The gallery row takes position 0, so for example position 2 is custom item 1.
				result.putExtra("option", position - 1);
				// 1 equals Activity.RESULT_FIRST_USER, so it differs from RESULT_OK and
				// RESULT_CANCELED.
				setResult(1, result);
				finish();
			}
		});
		setContentView(list);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty pick falls through, leaving this list on screen for another choice.
		if (requestCode == PICK_RESULT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			setResult(RESULT_OK, new Intent().setData(data.getData()));
			finish();
		}
	}
}
