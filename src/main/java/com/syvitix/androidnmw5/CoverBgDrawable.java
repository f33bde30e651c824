/*
 * Draws a bitmap cropped to the bounds' aspect and scaled to fill them, then darkens it with a
 * translucent black layer; both are scaled by the drawable's alpha. fadeIn stores the previous
 * drawable and a start time. While the fade runs, each draw paints the old drawable first, draws
 * this one over it with an alpha rising from 0 to 255, and invalidates itself to get the next
 * frame. Once 300 ms have passed, the old drawable is dropped.
 */
package com.syvitix.androidnmw5;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The player's background: a cover scaled to fill the bounds (cropped, not stretched) and dimmed
 * so that the white texts over it stay readable. fadeIn cross-fades from the previous background.
 */
public class CoverBgDrawable extends Drawable {
	private static final int FADE_MS=300;
	/**
	 * draw scales only the top byte of DIM, so that byte is the dim layer's alpha and the low 24
	 * bits are its colour.
	 */
	private static final int DIM=0xa0000000;

	private final Bitmap bitmap;
	private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect src=new Rect();
	private Drawable old;
	private long fadeStart;
	private int alpha=255;

	public CoverBgDrawable(Bitmap bitmap){
		this.bitmap=bitmap;
	}

	/** Shows old under this one, fading this one in over it. */
	public void fadeIn(Drawable old){
		this.old=old;
		fadeStart=SystemClock.uptimeMillis();
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas){
		Rect b=getBounds();
		int fade=255;
		if(old!=null){
			long t=SystemClock.uptimeMillis()-fadeStart;
			if(t>=FADE_MS){
				old=null;
			}else{
				old.setBounds(b);
				old.draw(canvas);
				// The fade ramps linearly; for example, at t=150 of 300 ms, fade is
				// 255*150/300=127. The product is computed as a long because t is a long.
				fade=(int)(255*t/FADE_MS);
				invalidateSelf();
			}
		}
		if(b.isEmpty() || bitmap.getWidth()==0 || bitmap.getHeight()==0)
			return;
		// the largest part of the bitmap with the bounds' aspect, centred
		float scale=Math.min(bitmap.getWidth()/(float)b.width(), bitmap.getHeight()/(float)b.height());
		// For example, a 1000x500 bitmap in 400x400 bounds gives scale=min(2.5,1.25)=1.25,
		// w=h=500, and src=(250,0,750,500), which is the middle square.
		int w=Math.round(b.width()*scale), h=Math.round(b.height()*scale);
		src.set((bitmap.getWidth()-w)/2, (bitmap.getHeight()-h)/2, (bitmap.getWidth()+w)/2, (bitmap.getHeight()+h)/2);
		// This combines setAlpha with the fade; for example, alpha 255 and fade 127 give 127.
		int a=alpha*fade/255;
		paint.setAlpha(a);
		canvas.drawBitmap(bitmap, src, b, paint);
		canvas.save();
		canvas.clipRect(b);
		// drawColor fills the whole clip, so the clip keeps the dim layer inside the bounds. Its
		// alpha is DIM's scaled by a, so it fades in together with the cover.
		canvas.drawColor((((DIM>>>24)*a/255)<<24)|(DIM&0xffffff));
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha){
		this.alpha=alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf){
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity(){
		return PixelFormat.TRANSLUCENT;
	}
}
