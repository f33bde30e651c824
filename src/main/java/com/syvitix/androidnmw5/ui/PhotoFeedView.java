package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontally scrolling strip of photos.
 */
public class PhotoFeedView extends View {
	public PhotoFeedView(Context context) {
		super(context);
	}

	public PhotoFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
