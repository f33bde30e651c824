/*
 * Draws one 2-scaled-wide vertical bar per nesting level of a forwarded message, spaced 6 scaled
 * apart, with the view's width set to the level times 6 scaled.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syvitix.androidnmw5.Global;

public class FwdMessageLevelView extends View {
	private int level=1;
	private Paint paint;
	public FwdMessageLevelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public FwdMessageLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FwdMessageLevelView(Context context) {
		super(context);
		init();
	}
	
	public void init(){
		paint=new Paint();
		paint.setColor(0x80ADB0B3);
	}
	
	@Override
	public void onMeasure(int wms, int hms) {
		// Width follows the level, for example 6×3=18 scaled for level 3; the height is the spec
		// size.
		setMeasuredDimension(level*Global.scale(6), MeasureSpec.getSize(hms));
	}
	/**
	 * This neither requests a layout nor invalidates; the new level takes effect on the next
	 * measure and draw.
	 */
	public void setLevel(int l){
		level=l;
	}
	@Override
	public void onDraw(Canvas c) {
		for(int i=0;i<level;i++){
			c.drawRect(Global.scale(6)*i, 0, Global.scale(6)*i+Global.scale(2), c.getHeight(), paint);
		}
	}
}
