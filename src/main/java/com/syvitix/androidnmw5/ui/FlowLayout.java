/*
 * onMeasure places every child and stores its offset in its LayoutParams x and y; onLayout only
 * adds the padding and the measured size, so each layout needs a measure before it. Children that
 * are GONE take no place.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right, starting a new row when a child does not fit or
 * after a child whose breakAfter is set. A run of floating children forms a column: the first
 * goes to the right of the child before it, and each next one goes under the one before, so a
 * big thumbnail can have a column of small ones beside it.
 */
public class FlowLayout extends ViewGroup{

	public FlowLayout(Context context){
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int maxWidth=MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight();
		boolean bounded=MeasureSpec.getMode(widthMeasureSpec)!=MeasureSpec.UNSPECIFIED;
		// Children get an unbounded height, so their own height wins.
		int heightSpec=MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int x=0, rowTop=0, rowHeight=0, usedWidth=0;
		// The column of the current floating run: its left edge, the top of its next child and
		// its width; colX is -1 outside a run.
		int colX=-1, colY=0, colWidth=0;
		boolean breakNext=false;
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			if(child.getVisibility()==GONE)
				continue;
			LayoutParams lp=(LayoutParams) child.getLayoutParams();
			child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft()+getPaddingRight(), lp.width), getChildMeasureSpec(heightSpec, 0, lp.height));
			int w=child.getMeasuredWidth(), h=child.getMeasuredHeight();
			// Example: a 200x200 child, then 96x96 floaters, all with spacing 2. The first floater
			// goes at (202,0), the next ones at (202,98) and (202,196), and the row grows to 294
			// high. Floaters after the first never wrap to a new row.
			if(lp.floating && colX>=0 && !breakNext){
				lp.x=colX;
				lp.y=colY;
				colY+=h+lp.vSpacing;
				colWidth=Math.max(colWidth, w+lp.hSpacing);
				x=colX+colWidth;
				rowHeight=Math.max(rowHeight, colY-rowTop);
			}else{
				// x includes the last gap: with room 300 and x at 202, a 100-wide child (302) goes
				// to a new row. The first child of a row never wraps, however wide it is.
				if(breakNext || (bounded && x>0 && x+w>maxWidth)){
					rowTop+=rowHeight;
					x=0;
					rowHeight=0;
				}
				lp.x=x;
				lp.y=rowTop;
				if(lp.floating){
					colX=x;
					colY=rowTop+h+lp.vSpacing;
					colWidth=w+lp.hSpacing;
				}else{
					colX=-1;
				}
				x+=w+lp.hSpacing;
				rowHeight=Math.max(rowHeight, h+lp.vSpacing);
			}
			// The width leaves out the last gap, while the height below keeps the last row's
			// vSpacing.
			usedWidth=Math.max(usedWidth, lp.x+w);
			breakNext=lp.breakAfter;
			if(breakNext)
				colX=-1;
		}
		setMeasuredDimension(resolveSize(usedWidth+getPaddingLeft()+getPaddingRight(), widthMeasureSpec),
				resolveSize(rowTop+rowHeight+getPaddingTop()+getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			if(child.getVisibility()==GONE)
				continue;
			LayoutParams lp=(LayoutParams) child.getLayoutParams();
			int left=getPaddingLeft()+lp.x, top=getPaddingTop()+lp.y;
			child.layout(left, top, left+child.getMeasuredWidth(), top+child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p){
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams(){
		return new LayoutParams(0, 0);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p){
		// Only width and height carry over; spacing starts at 0 and no flag is set.
		LayoutParams lp=new LayoutParams(0, 0);
		lp.width=p.width;
		lp.height=p.height;
		return lp;
	}

	/**
	 * width and height as in ViewGroup.LayoutParams (wrap_content unless set); hSpacing is the gap
	 * to the right of the child and vSpacing the gap under it.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams{
		public boolean breakAfter, floating;
		int hSpacing, vSpacing;
		int x, y;

		public LayoutParams(int hSpacing, int vSpacing){
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.hSpacing=hSpacing;
			this.vSpacing=vSpacing;
		}
	}
}
