/*
 * Builds a vertical layout holding one ListView, whose header shows the user's name and photo from
 * the shared preferences; MainActivity sets the list's adapter and click handler. updateUserInfo
 * can be called again to pick up new values. The photo is fetched on a worker thread and set back
 * on the UI thread through post.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The side menu: the signed-in user's name and photo on top, the menu entries below.
 */
public class MenuListView extends LinearLayout {
	public ListView list;
	private TextView name;
	private ImageView photo;
	private String photoURL;

	public MenuListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		View header = inflate(context, R.layout.menu_header, null);
		name = (TextView) header.findViewById(R.id.menu_user_name);
		photo = (ImageView) header.findViewById(R.id.menu_user_photo);
		list = new ListView(context);
		list.setDivider(null);
		// The header is added here, before any adapter is set, which older ListView versions
		// require; it takes list position 0.
		list.addHeaderView(header);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateUserInfo();
	}

	/** Shows the stored name and photo, and refreshes the entries' counters. */
	public void updateUserInfo() {
		SharedPreferences prefs = getContext().getSharedPreferences((String) null, 0);
		name.setText(prefs.getString("username", ""));
		final String url = prefs.getString("userphoto", null);
		// A URL equal to the last one requested starts no new load.
		if (url != null && !url.equals(photoURL)) {
			photoURL = url;
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bmp = ImageCache.get(url);
					post(new Runnable() {
						public void run() {
							// photoURL is checked again because a newer URL may have been
							// requested while this one loaded, and an older result must not
							// overwrite the newer photo. A failed load (null) leaves the photo as
							// it was.
							if (bmp != null && url.equals(photoURL)) {
								photo.setImageBitmap(bmp);
							}
						}
					});
				}
			}).start();
		}
		// Redraws the visible rows so that the adapter's counters are read again.
		list.invalidateViews();
	}
}
