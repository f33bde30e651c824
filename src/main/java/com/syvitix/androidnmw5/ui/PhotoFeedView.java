/*
 * Shows photos as a row of fixed-size, centre-cropped thumbnails inside a horizontal scroller.
 * setPhotos rebuilds the row and gives each image view its thumbnail URL as a tag before handing
 * it to an ImageLoader with a placeholder. Each view remembers its index for the click listener.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.ImageLoader;
import com.syvitix.androidnmw5.Photo;
import com.syvitix.androidnmw5.R;

/**
 * A horizontally scrolling strip of photos: one square thumbnail each, in the order given.
 */
public class PhotoFeedView extends HorizontalScrollView {
	/** Gets the index of the tapped photo. */
	public interface OnPhotoClickListener {
		public void onPhotoClick(int index);
	}

	private LinearLayout strip;
	private ImageLoader loader = new ImageLoader();
	private OnPhotoClickListener listener;

	public PhotoFeedView(Context context) {
		super(context);
		init();
	}

	public PhotoFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The scroll bar is turned off, and the strip is the scroller's single child that holds
		// all thumbnails.
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(getContext());
		addView(strip);
	}

	public void setOnPhotoClickListener(OnPhotoClickListener l) {
		listener = l;
	}

	/** Replaces the strip's thumbnails with the photos'. */
	public void setPhotos(Photo[] photos) {
		strip.removeAllViews();
		int size = Global.scale(75);
		// photos must not be null; an empty array leaves the strip empty.
		for (int i = 0; i < photos.length; i++) {
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = Global.scale(4);
			strip.addView(iv, lp);
			// A final copy of i, so each click listener reports its own position.
			final int index = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onPhotoClick(index);
				}
			});
			// The tag is set before loader.add gets the view.
			iv.setTag(photos[i].thumbURL);
			loader.add(iv, true, R.drawable.photo_loading);
		}
	}
}
