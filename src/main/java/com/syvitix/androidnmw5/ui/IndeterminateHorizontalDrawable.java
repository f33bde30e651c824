/*
 * Animates an indeterminate horizontal progress bar: a 3-scaled-high strip centered vertically in
 * the bounds, overlaid with diagonal stripes that shift 1 scaled pixel each frame. While visible,
 * each draw schedules the next.
 */
package com.syvitix.androidnmw5.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.syvitix.androidnmw5.Global;

public class IndeterminateHorizontalDrawable extends Drawable {
	private Paint fgPaint;
	private Paint bgPaint;
	public IndeterminateHorizontalDrawable(){
		fgPaint=new Paint();
		fgPaint.setColor(0xFFEAEBED);
		fgPaint.setAntiAlias(true);
		fgPaint.setStrokeWidth(Global.scale(10));
		fgPaint.setStrokeCap(Paint.Cap.BUTT);
		bgPaint=new Paint();
		bgPaint.setColor(0xFF33B5E5);
		bgPaint.setAntiAlias(true);
		maxOffset=Global.scale(40);
	}
	@Override
	public void draw(Canvas c) {
		int height=Global.scale(3);
		Rect b=new Rect();
		copyBounds(b);
		// Centers the strip vertically inside the drawable bounds.
		b.top=b.centerY()-height/2;
		b.bottom=b.top+height;
		c.drawRect(new RectF(b), bgPaint);
		c.save();
		c.clipRect(b);
		c.translate(b.left, b.top);
		
		// Stripes repeat every 40 scaled starting at i=-1 so the left edge is covered. Each line
		// overshoots 20 scaled above and below, and the clip turns it into a slanted band.
		for(int i=-1;i<100;i++){
			if(Global.scale(40)*i>b.width()) break;
			c.drawLine(Global.scale(40)*i-Global.scale(20)+offset, b.height()+Global.scale(20), Global.scale(40)*(i+1)+Global.scale(20)+offset, -Global.scale(20), fgPaint);
		}
		offset+=Global.scale(1);
		// Wrapping at the 40-scaled stripe spacing makes the pattern repeat without a jump.
		offset%=maxOffset;
		c.restore();
		if(this.isVisible())
			invalidateSelf();
	}
	/**
	 * Alpha and color filters are ignored.
	 */
	@Override
	public void setAlpha(int alpha) {
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	private int maxOffset;
	private int offset;
}
