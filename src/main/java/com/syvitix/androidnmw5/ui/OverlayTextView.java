/*
 * Draws a drawable over the whole text view, or inside its padding, after the text itself. The
 * overlay follows the view's pressed and other drawable states through drawableStateChanged. It is
 * registered as the view's drawable so its own invalidations redraw the view.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a drawable over itself in its own state, e.g. a highlight while pressed.
 */
public class OverlayTextView extends TextView{

	private Drawable overlay;
	private boolean padOverlay;

	public OverlayTextView(Context context){
		super(context);
	}

	public OverlayTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setOverlay(int res){
		// The old overlay is detached so it can no longer invalidate this view.
		if(overlay!=null)
			overlay.setCallback(null);
		overlay=getResources().getDrawable(res);
		// Together with verifyDrawable, this lets an animated or state-changing overlay redraw the
		// view.
		overlay.setCallback(this);
		overlay.setState(getDrawableState());
		invalidate();
	}

	/** On, the overlay keeps inside the view's padding. */
	public void setPadOverlay(boolean pad){
		padOverlay=pad;
		invalidate();
	}

	@Override
	protected void drawableStateChanged(){
		super.drawableStateChanged();
		// Only stateful overlays react to state, so only they are updated and redrawn.
		if(overlay!=null && overlay.isStateful()){
			overlay.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who){
		return who==overlay || super.verifyDrawable(who);
	}

	@Override
	public void draw(Canvas canvas){
		// Drawn after super.draw, so the overlay lies over the background and the text.
		super.draw(canvas);
		if(overlay==null)
			return;
		// The canvas is offset by the scroll position, so adding it keeps the overlay over the
		// visible area of scrolled text.
		int x=getScrollX(), y=getScrollY();
		if(padOverlay)
			overlay.setBounds(x+getPaddingLeft(), y+getPaddingTop(), x+getWidth()-getPaddingRight(), y+getHeight()-getPaddingBottom());
		else
			overlay.setBounds(x, y, x+getWidth(), y+getHeight());
		overlay.draw(canvas);
	}
}
