/*
 * Builds a list footer: an inner frame with vertical padding around a centred spinner, placed in
 * this frame at full width. setVisible shows or hides only the inner frame.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syvitix.androidnmw5.Global;

/**
 * A list footer with a spinner for the next page; hidden, it takes no height.
 */
public class LoadMoreFooterView extends FrameLayout{

	private FrameLayout content;

	public LoadMoreFooterView(Context context){
		super(context);
		content=new FrameLayout(context);
		content.setPadding(0, Global.scale(7), 0, Global.scale(7));
		content.addView(new ProgressBar(context), new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30), Gravity.CENTER));
		addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setVisible(boolean visible){
		// The inner frame is hidden rather than this view, so the footer itself stays attached to
		// the list.
		content.setVisibility(visible ? VISIBLE : GONE);
	}
}
