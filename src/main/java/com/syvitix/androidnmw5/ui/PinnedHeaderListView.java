/*
 * Draws the title view of the section whose rows cross the top edge, after the list's own children
 * and clipped to the padding. The adapter is first unwrapped from the header wrapper, and
 * resolveIndex turns row positions into sections. The one view kept in pinned is rebuilt only when
 * the title or the width changes.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * A RefreshableListView over a MultiSectionAdapter that keeps the title of the section at the top
 * pinned there while its rows scroll under it; the next title pushes it up.
 */
public class PinnedHeaderListView extends RefreshableListView{

	private View pinned;
	private String pinnedTitle;

	public PinnedHeaderListView(Context context){
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		ListAdapter a=getAdapter();
		if(a instanceof HeaderViewListAdapter)
			a=((HeaderViewListAdapter)a).getWrappedAdapter();
		if(!(a instanceof MultiSectionAdapter))
			return;
		MultiSectionAdapter adapter=(MultiSectionAdapter)a;
		int top=getPaddingTop(), first=getFirstVisiblePosition(), headers=getHeaderViewsCount();
		// The adapter row across the top edge; none while the pull indicator or a header view
		// shows there.
		int idx=-1;
		for(int i=0;i<getChildCount();i++){
			if(getChildAt(i).getBottom()>top){
				idx=i;
				break;
			}
		}
		if(idx<0 || first+idx<headers || first+idx-headers>=adapter.getCount())
			return;
		int pos=first+idx-headers;
		// Gives the section first and the row within it second; a negative row marks the section's
		// own title row.
		int[] at=adapter.resolveIndex(pos);
		int section=at[0];
		String title=section<0 || !adapter.isSectionHeaderVisible(section) ? null : adapter.getSectionTitle(section);
		if(title==null)
			return;
		// A title row lying flat at the top shows itself.
		if(at[1]<0 && getChildAt(idx).getTop()>=top)
			return;
		int width=getWidth()-getPaddingLeft()-getPaddingRight();
		if(pinned==null || !title.equals(pinnedTitle) || pinned.getWidth()!=width){
			// The old view goes back to the adapter for reuse, then is laid out at the list's
			// inner width and its own natural height.
			pinned=adapter.getHeaderView(section, pinned, this);
			pinned.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			pinned.layout(0, 0, width, pinned.getMeasuredHeight());
			pinnedTitle=title;
		}
		int y=top;
		// The next section's title row pushes the pinned one up as it reaches it.
		for(int i=idx+1;i<getChildCount();i++){
			int p=first+i-headers;
			if(p>=adapter.getCount())
				break;
			if(adapter.resolveIndex(p)[1]<0){
				int t=getChildAt(i).getTop();
				// Example: with the top at 0, a 40-pixel pinned title and the next title row at 25
				// draw the pinned one at -15, so the two meet edge to edge.
				if(t<top+pinned.getHeight())
					y=t-pinned.getHeight();
				break;
			}
		}
		canvas.save();
		canvas.clipRect(getPaddingLeft(), top, getPaddingLeft()+width, getHeight()-getPaddingBottom());
		canvas.translate(getPaddingLeft(), y);
		pinned.draw(canvas);
		canvas.restore();
	}
}
