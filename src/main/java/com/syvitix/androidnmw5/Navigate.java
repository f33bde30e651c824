/*
 * Starts FragmentWrapperActivity, or PhotoViewerActivity for the photo viewer, and passes the
 * fragment name, args and the overlay flag as extras from which the host builds the screen. The
 * short form uses no overlay and no custom animation.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens a screen: the fragment of that simple name from the fragments package, in its own
 * activity, with args as its arguments.
 */
public class Navigate {
	public static void to(String name, Bundle args, Activity activity) {
		to(name, args, activity, false, -1, -1);
	}

	/**
	 * overlayBar lays the action bar over the content; -1 for an animation keeps the default
	 * transition.
	 */
	public static void to(String name, Bundle args, Activity activity, boolean overlayBar, int enterAnim, int exitAnim) {
		// the photo viewer has a host of its own, which animates it in and out
		Intent intent = new Intent(activity, "PhotoViewerFragment".equals(name) ? PhotoViewerActivity.class : FragmentWrapperActivity.class);
		intent.putExtra("class", name);
		intent.putExtra("args", args);
		intent.putExtra("overlaybar", overlayBar);
		activity.startActivity(intent);
		// The transition override must follow startActivity directly to apply to it. When only one
		// animation is given, the other side is passed as 0.
		if (enterAnim != -1 || exitAnim != -1) {
			activity.overridePendingTransition(enterAnim == -1 ? 0 : enterAnim, exitAnim == -1 ? 0 : exitAnim);
		}
	}
}
