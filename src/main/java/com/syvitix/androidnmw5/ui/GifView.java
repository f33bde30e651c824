/*
 * loadURL reads the whole file into memory on a new thread, decodes it there and posts the
 * drawable to the UI thread, where it is set and, if animated, started. Adjusted view bounds keep
 * the picture's aspect ratio, so its height follows the width.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.syvitix.androidnmw5.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Downloads a GIF and plays it, scaled to the view's width; before Android 9 it shows the first
 * frame.
 */
public class GifView extends ImageView {

	public GifView(Context context) {
		super(context);
		setAdjustViewBounds(true);
	}

	public void loadURL(final String url) {
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					int n;
					while ((n = in.read(b)) > 0) {
						buf.write(b, 0, n);
					}
					in.close();
					byte[] data = buf.toByteArray();
					// From API 28, ImageDecoder can give an animated drawable; the older path
					// decodes one bitmap.
					final Drawable d = Build.VERSION.SDK_INT >= 28 ? ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)))
							: new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
					post(new Runnable() {
						public void run() {
							setImageDrawable(d);
							if (d instanceof Animatable) {
								((Animatable) d).start();
							}
						}
					});
				} catch (Exception x) {
					// A failed download or decode is only logged; the view keeps what it showed
					// before.
					Log.w("vk", x);
				}
			}
		}).start();
	}
}
