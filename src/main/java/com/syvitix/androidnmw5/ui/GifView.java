package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import com.syvitix.androidnmw5.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a GIF and plays it in a loop, scaled to the view's width.
 */
public class GifView extends View {
	private Movie movie;
	private long start;

	public GifView(Context context) {
		super(context);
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
					final Movie m = Movie.decodeByteArray(buf.toByteArray(), 0, buf.size());
					post(new Runnable() {
						public void run() {
							movie = m;
							start = SystemClock.uptimeMillis();
							requestLayout();
							invalidate();
						}
					});
				} catch (Exception x) {
					Log.w("vk", x);
				}
			}
		}).start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		if (movie == null || movie.width() == 0) {
			setMeasuredDimension(w, 0);
			return;
		}
		setMeasuredDimension(w, w * movie.height() / movie.width());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() == 0) {
			return;
		}
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
		float scale = (float) getWidth() / movie.width();
		canvas.save();
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (duration > 0) {
			postInvalidateOnAnimation();
		}
	}
}
