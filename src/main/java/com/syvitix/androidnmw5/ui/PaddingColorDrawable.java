/*
 * Fills its bounds with one colour, leaving inset pixels uncovered at the left and right edges,
 * over the full height.
 */
package com.syvitix.androidnmw5.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A solid colour inset from the left and right edges, e.g. a list divider that stops short of
 * the sides.
 */
public class PaddingColorDrawable extends Drawable{

	private Paint paint=new Paint();
	private int inset;

	public PaddingColorDrawable(int color, int insetPx){
		paint.setColor(color);
		inset=insetPx;
	}

	@Override
	public void draw(Canvas canvas){
		Rect b=getBounds();
		// E.g. bounds 0..320 wide and inset 16 fill 16..304.
		canvas.drawRect(b.left+inset, b.top, b.right-inset, b.bottom, paint);
	}

	@Override
	public void setAlpha(int alpha){
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf){
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity(){
		// Translucent, since the insets leave pixels uncovered and the colour itself may have
		// alpha.
		return PixelFormat.TRANSLUCENT;
	}
}
