/*
 * Takes a view whose tag is a URL, optionally shows a placeholder, and queues a job on a
 * single-thread executor. The job gets the bitmap through ImageCache.get, which may download it.
 * The result is posted back to the view's thread and set only if the tag still equals the URL.
 * With a core size of 0, the one worker thread ends after 5 seconds without work.
 */
package com.syvitix.androidnmw5;

import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fills image views again after their bitmaps were dropped (NewsItemView.removeImages). A view's
 * tag holds its URL, as NewsItemView sets it on the comment author photo; views without a String
 * tag are left alone. Loading runs on one worker thread through ImageCache.
 */
public class ImageLoader{

	private ThreadPoolExecutor worker=new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Queues the view's image. With fade, it fades in when set; placeholder, unless 0, shows
	 * while it loads.
	 */
	public void add(final ImageView view, final boolean fade, int placeholder){
		if(view==null || !(view.getTag() instanceof String))
			return;
		final String url=(String)view.getTag();
		if(placeholder!=0)
			view.setImageResource(placeholder);
		worker.execute(new Runnable(){
			@Override
			public void run(){
				final Bitmap bmp=ImageCache.get(url);
				// A failed load leaves the placeholder, or the earlier image, in place.
				if(bmp==null)
					return;
				view.post(new Runnable(){
					@Override
					public void run(){
						// The view may show another URL by now.
						if(!url.equals(view.getTag()))
							return;
						view.setImageBitmap(bmp);
						if(fade){
							AlphaAnimation a=new AlphaAnimation(0f, 1f);
							a.setDuration(200);
							view.startAnimation(a);
						}
					}
				});
			}
		});
	}
}
