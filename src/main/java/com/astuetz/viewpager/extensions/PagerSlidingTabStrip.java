/*
 * Draws a rounded badge over each tab of the library's strip whose page has a value from the
 * pager's adapter. setViewPager keeps the pager so that dispatchDraw can reach the adapter. After
 * the strip and its tabs are drawn, dispatchDraw asks the adapter, through BadgeTabProvider, for
 * each tab's value and paints a pill over the tab. notifyDataSetChanged also invalidates, so
 * badges repaint even when the titles stay the same.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The library's tab strip under its old package name, adding a badge, such as a count, on the
 * tabs whose value the pager's adapter gives through BadgeTabProvider.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip{

	public interface BadgeTabProvider{
		/** The badge text of a tab, or null for none. */
		public String getPageBadgeValue(int position);
	}

	/**
	 * Null until setViewPager; dispatchDraw needs it to reach the adapter.
	 */
	private ViewPager pager;
	private Paint badgePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint badgeTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused for every badge, so drawing allocates nothing per frame.
	 */
	private RectF rect=new RectF();
	/**
	 * Pixels per dp; every badge size below is a dp value times this.
	 */
	private float density;

	public PagerSlidingTabStrip(Context context){
		super(context);
		density=getResources().getDisplayMetrics().density;
		badgePaint.setColor(0xffe0474c);
		badgeTextPaint.setColor(0xffffffff);
		badgeTextPaint.setTextSize(11*density);
		badgeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		badgeTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void setViewPager(ViewPager pager){
		this.pager=pager;
		super.setViewPager(pager);
	}

	/** Rebuilds the tabs, and redraws the badges, which may have changed alone. */
	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		// Badges are drawn after super so they sit on top of the tabs. Nothing is drawn unless the
		// adapter implements BadgeTabProvider, and child 0 must be the container that holds the
		// tabs.
		if(pager==null || !(pager.getAdapter() instanceof BadgeTabProvider) || getChildCount()==0)
			return;
		BadgeTabProvider provider=(BadgeTabProvider)pager.getAdapter();
		ViewGroup tabs=(ViewGroup)getChildAt(0);
		// Badge height 16 dp, side padding 5 dp, gap 4 dp; at density 2 these are 32, 10 and 8 px.
		float h=16*density, pad=5*density, gap=4*density;
		for(int i=0;i<tabs.getChildCount();i++){
			String value=provider.getPageBadgeValue(i);
			if(value==null || value.length()==0)
				continue;
			View tab=tabs.getChildAt(i);
			// The width is never below the height. A 12 px wide text at density 2 gives max(32,
			// 12+20) = 32, a circle; longer text widens it into a pill.
			float w=Math.max(h, badgeTextPaint.measureText(value)+2*pad);
			// Right of the tab's text when it fits inside the tab, else against its right edge.
			float left=tab.getRight()-w-gap;
			if(tab instanceof TextView){
				TextView tv=(TextView)tab;
				// The text is centred in the tab, so its right end is the tab's left plus half of
				// (tab width + text width): left 0, width 200 and text 80 give 140.
				float textRight=tab.getLeft()+(tab.getWidth()+tv.getPaint().measureText(tv.getText().toString()))/2;
				// min keeps the badge inside the tab when text end plus gap would push it past the
				// right edge.
				left=Math.min(textRight+gap, left);
			}
			// Centres the badge vertically on the tab.
			float top=tab.getTop()+(tab.getHeight()-h)/2;
			rect.set(left, top, left+w, top+h);
			// A corner radius of half the height makes both ends semicircles.
			canvas.drawRoundRect(rect, h/2, h/2, badgePaint);
			// ascent is negative, so moving the baseline down by half of (descent+ascent) centres
			// the glyphs in the rect.
			canvas.drawText(value, rect.centerX(), rect.centerY()-(badgeTextPaint.descent()+badgeTextPaint.ascent())/2, badgeTextPaint);
		}
	}
}
