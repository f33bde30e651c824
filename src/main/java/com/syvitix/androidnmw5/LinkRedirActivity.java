/*
 * Reads the Intent's data Uri. For a "vkontakte" link whose last path segment starts with "wall",
 * it strips that prefix and passes the rest to WallGetById as the post id. On success, the first
 * entry opens in PostViewFragment through Navigate; on failure, a toast shows; either way, the
 * activity then finishes. Other links open with ACTION_VIEW. With no link, the activity just
 * finishes.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.syvitix.androidnmw5.api.WallGetById;

/**
 * Opens the link of its Intent's data (a saved link, UserListView's fave links) in the app that
 * views it, such as the browser, and closes; it shows nothing itself. The app's own wall links
 * (NewsView's "show original") open the post in PostViewFragment.
 */
public class LinkRedirActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Uri link = getIntent().getData();
		if (link != null && "vkontakte".equals(link.getScheme()) && link.getLastPathSegment().startsWith("wall")) {
			// For example, a last segment of "wall123" gives the id "123".
			new WallGetById(new String[]{link.getLastPathSegment().substring(4)}).setCallback(new WallGetById.Callback() {
				public void success(NewsEntry[] entries) {
					Bundle args = new Bundle();
					args.putParcelable("entry", entries[0]);
					Navigate.to("PostViewFragment", args, LinkRedirActivity.this);
					finish();
				}

				public void fail(int ecode, String emsg) {
					Toast.makeText(LinkRedirActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}).exec(this);
			// Returns without finishing, so the activity stays until the request's callback
			// finishes it.
			return;
		}
		if (link != null) {
			// a link saved without its scheme opens as a web address
			if (link.getScheme() == null) {
				link = Uri.parse("http://" + link.toString());
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, link));
			} catch (ActivityNotFoundException x) {
				// With no app for the link, an error toast shows, and the activity still finishes
				// below.
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}
}
