/*
 * Holds a static helper that adds up a view's position along its chain of parents.
 */
package com.syvitix.androidnmw5;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

/**
 * View geometry helpers.
 */
public class ViewUtils{

	/**
	 * Where v sits inside ancestor's visible area, in pixels; negative when scrolled above or left
	 * of it. Measured from the root when ancestor does not contain v.
	 */
	public static Point getViewOffset(View v, View ancestor){
		Point p=new Point();
		View cur=v;
		// Each step adds the child's position within its parent and then subtracts the parent's
		// scroll. Example: content scrolled 50 px down in a parent moves the child 50 px up.
		while(cur!=null && cur!=ancestor){
			p.x+=cur.getLeft();
			p.y+=cur.getTop();
			ViewParent parent=cur.getParent();
			cur=parent instanceof View ? (View)parent : null;
			if(cur!=null){
				p.x-=cur.getScrollX();
				p.y-=cur.getScrollY();
			}
		}
		return p;
	}
}
