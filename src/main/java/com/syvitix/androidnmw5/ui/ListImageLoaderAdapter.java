/*
 * Describes indexed items, each with a number of images fetched by URL, and receives each loaded
 * bitmap by item and image index.
 */
package com.syvitix.androidnmw5.ui;

import android.graphics.Bitmap;

public abstract class ListImageLoaderAdapter {
	public abstract int getItemCount();
	public abstract int getImageCountForItem(int itemIndex);
	public abstract String getImageURL(int itemIndex, int imageIndex);
	public abstract void imageLoaded(int itemIndex, int imageIndex, Bitmap bmp);
}
