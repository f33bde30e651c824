/*
 * Wraps another drawable and draws it at the left edge, centered vertically in bounds that are
 * never shorter than the icon. Its left padding of the icon width plus a small gap moves a view's
 * content past the icon, while state and size queries go to the wrapped drawable.
 */
package com.syvitix.androidnmw5;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class IconBgDrawable extends Drawable {

	private Drawable drawable;
	
	public IconBgDrawable(Drawable d){
		drawable=d;
	}
	
	@Override
	public void setBounds(Rect bounds){
		// The Rect overload of the super class calls the int overload below, so the height read
		// next is already clamped.
		super.setBounds(bounds);
		int bw=drawable.getIntrinsicWidth();
		int bh=drawable.getIntrinsicHeight();
		// the height as the overload below has made it, never shorter than the icon
		int rh=getBounds().height();
		Rect r=new Rect(bounds.left, bounds.top+rh/2 - bh/2, bounds.left+bw, bounds.top+rh/2+bh/2);
		Log.d("vk", "bounds "+r);
		drawable.setBounds(r);
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom){
		int bw=drawable.getIntrinsicWidth();
		int bh=drawable.getIntrinsicHeight();
		int h0=bottom-top;
		// never shorter than the icon; the icon is centered vertically at the left edge
		int h=h0<bh ? bh : h0;
		super.setBounds(left, top, right, top+h);
		drawable.setBounds(left, top+h/2 - bh/2, left+bw, top+h/2+bh/2);
		drawable.invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas){
		drawable.draw(canvas);
	}

	@Override
	public void setAlpha(int i){
		
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter){
		
	}

	@Override
	public int getOpacity(){
		return drawable.getOpacity();
	}

	@Override
	public boolean getPadding(Rect rect){
		rect.left=drawable.getIntrinsicWidth()+Global.scale(5);
		rect.bottom=0;
		rect.right=0;
		rect.top=0;
		return true;
	}

	@Override
	public int getChangingConfigurations(){
		return drawable.getChangingConfigurations();
	}

	@Override
	public boolean isStateful(){
		// Always stateful, so views pass their state on, and setState hands it to the wrapped
		// icon.
		return true;
	}

	@Override
	public boolean setState(int[] stateSet){
		return drawable.setState(stateSet);
	}

	@Override
	public int getIntrinsicWidth(){
		return drawable.getIntrinsicWidth();
	}
	
	@Override
	public int getIntrinsicHeight(){
		return drawable.getIntrinsicHeight();
	}
}
