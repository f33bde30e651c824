/*
 * Tracks the finger at the top of the list and turns downward travel into the height of the first
 * header row, a PullHeader whose content stays pinned to its bottom edge. onTouchEvent feeds
 * setPull, which resizes the row and tells the listener. Letting go past fullHeight calls
 * startRefresh; otherwise animateTo shrinks the row back to zero. updateState redraws the arrow,
 * spinner and text after each change. The touch path and the public refresh and refreshDone calls
 * share the flags refreshing and pulling, and anim is cancelled before any new animation so only
 * one drives the height.
 */
package com.syvitix.androidnmw5.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.R;

/**
 * A ListView with pull-to-refresh. Its first header view is the pull indicator, 0 pixels high
 * until the list is pulled down at its top; so the adapter is always wrapped in a
 * HeaderViewListAdapter. Pulling past the indicator's height and letting go starts a refresh,
 * which the owner ends with refreshDone().
 */
public class RefreshableListView extends ListView{

	public interface OnRefreshListener{
		public void onRefresh();
		/** The pull indicator's visible height in pixels, on every change. */
		public void onScrolled(float offset);
		/** The second line of the indicator, or null for none. */
		public String getLastUpdatedTime();
	}

	private OnRefreshListener listener;
	private PullHeader header;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView stateText, updatedText;
	private int arrowPull, arrowRelease;
	/**
	 * pulling holds from the first downward move at the top until the finger lifts or the row is
	 * pushed back to zero.
	 */
	private boolean refreshEnabled=true, draggingEnabled=true, refreshing, pulling;
	/**
	 * Y of the previous event, so each move adds only its own step to the pull.
	 */
	private float lastY;
	private ValueAnimator anim;

	public RefreshableListView(Context context){
		super(context);
		header=new PullHeader(context);
		LinearLayout content=new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		arrow=new ImageView(context);
		arrow.setVisibility(GONE);
		content.addView(arrow, new LinearLayout.LayoutParams(Global.scale(32), Global.scale(32)));
		progress=new ProgressBar(context);
		progress.setVisibility(GONE);
		content.addView(progress, new LinearLayout.LayoutParams(Global.scale(28), Global.scale(28)));
		LinearLayout texts=new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(Global.scale(10), 0, 0, 0);
		stateText=new TextView(context);
		stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		texts.addView(stateText);
		updatedText=new TextView(context);
		updatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		texts.addView(updatedText);
		content.addView(texts);
		setTextColor(0xff777777);
		// The content is always fullHeight tall and sits at the bottom, so a shorter row shows
		// only its lower part.
		header.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, header.fullHeight, Gravity.BOTTOM));
		// Added as not selectable, so the indicator row takes no item clicks.
		addHeaderView(header, null, false);
		updateState();
	}

	public void setOnRefreshListener(OnRefreshListener l){
		listener=l;
	}

	/** The colour behind the pull indicator. */
	public void setTopColor(int color){
		header.setBackgroundColor(color);
	}

	/** Off, neither a pull nor refresh() starts a refresh. */
	public void setRefreshEnabled(boolean enabled){
		refreshEnabled=enabled;
	}

	/** Off, the list cannot be pulled; refresh() still works. */
	public void setDraggingEnabled(boolean enabled){
		draggingEnabled=enabled;
	}

	/** The spinner's drawable while refreshing. */
	public void setProgressResource(int res){
		progress.setIndeterminateDrawable(getResources().getDrawable(res));
	}

	/** The arrow shown while pulling, and the one shown once letting go would refresh. */
	public void setArrowResource(int pull, int release){
		arrowPull=pull;
		arrowRelease=release;
		updateState();
	}

	public void setTextColor(int color){
		stateText.setTextColor(color);
		updatedText.setTextColor(color);
	}

	public boolean isRefreshing(){
		return refreshing;
	}

	/** Shows the indicator at the top and calls onRefresh, as a completed pull does. */
	public void refresh(){
		// A disabled list or a refresh already running starts nothing; setSelection(0) first
		// brings the indicator's row into view.
		if(!refreshEnabled || refreshing)
			return;
		setSelection(0);
		startRefresh();
	}

	public void refreshDone(){
		refreshDone(true);
	}

	/** Ends the refresh and hides the indicator; harmless when none is running. */
	public void refreshDone(boolean animate){
		refreshing=false;
		pulling=false;
		// Only an indicator on screen is worth animating.
		boolean onScreen=getFirstVisiblePosition()==0 && getChildCount()>0 && getChildAt(0)==header;
		if(animate && onScreen)
			animateTo(0);
		else
			setPull(0);
		updateState();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Seen here too, as a child may take the down event before the list intercepts.
		if(ev.getActionMasked()==MotionEvent.ACTION_DOWN)
			lastY=ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		switch(ev.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				lastY=ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:{
				// The step since the last event, positive downward.
				float dy=ev.getY()-lastY;
				lastY=ev.getY();
				if(!refreshEnabled || !draggingEnabled || refreshing)
					break;
				// A pull starts only with a downward step while the first row is flush with the
				// top; once started, upward steps shrink it too.
				if(pulling || (dy>0 && isAtTop())){
					if(!pulling){
						pulling=true;
						if(anim!=null)
							anim.cancel();
						// A null or empty time leaves the second line hidden.
						updatedText.setText(listener!=null ? listener.getLastUpdatedTime() : null);
						updatedText.setVisibility(updatedText.getText().length()>0 ? VISIBLE : GONE);
						// The list's own gesture ends here, so it neither scrolls nor keeps a row
						// pressed.
						sendToList(ev, MotionEvent.ACTION_CANCEL);
					}
					// Half the finger's travel, so the indicator lags behind it.
					setPull(Math.max(0, header.height+dy/2));
					updateState();
					if(header.height==0){
						// Pushed back up: the list scrolls again from here.
						pulling=false;
						// The list's earlier gesture was cancelled, so a fresh DOWN here gives it
						// a starting point for its own scrolling.
						sendToList(ev, MotionEvent.ACTION_DOWN);
					}
					// Consumed, so ListView never sees the moves that belong to the pull.
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(pulling){
					pulling=false;
					// Only a real lift at or past full height refreshes, and a cancelled gesture
					// always springs back; with fullHeight at 90 pixels, 90 starts a refresh and
					// 89 does not.
					if(header.height>=header.fullHeight && ev.getActionMasked()==MotionEvent.ACTION_UP)
						startRefresh();
					else
						animateTo(0);
					updateState();
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop(){
		// True with no rows at all, or when the first position is showing and its top is not above
		// the top padding.
		return getFirstVisiblePosition()==0 && (getChildCount()==0 || getChildAt(0).getTop()>=getPaddingTop());
	}

	private void sendToList(MotionEvent ev, int action){
		// A copy with the new action goes straight to ListView's own handler, bypassing this
		// class's pull logic, and is recycled afterwards.
		MotionEvent e=MotionEvent.obtain(ev);
		e.setAction(action);
		super.onTouchEvent(e);
		e.recycle();
	}

	private void startRefresh(){
		refreshing=true;
		updateState();
		animateTo(header.fullHeight);
		if(listener!=null)
			listener.onRefresh();
	}

	private void animateTo(int height){
		if(anim!=null)
			anim.cancel();
		// Starts from the current height, so an interrupted animation or a half-done pull
		// continues from where it is.
		anim=ValueAnimator.ofInt(header.height, height);
		anim.setDuration(200);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator a){
				setPull((Integer)a.getAnimatedValue());
			}
		});
		anim.start();
	}

	private void setPull(float px){
		// Because of the rounding and the equality check, onScrolled and a relayout happen only
		// when the whole-pixel height changes.
		int h=Math.round(px);
		if(h==header.height)
			return;
		header.height=h;
		header.requestLayout();
		if(listener!=null)
			listener.onScrolled(h);
	}

	/** Shows the arrow or spinner and the text for the current state. */
	private void updateState(){
		// The release arrow shows once the row has reached full height while no refresh runs; a
		// resource of 0 hides the arrow altogether.
		boolean release=!refreshing && header.height>=header.fullHeight;
		progress.setVisibility(refreshing ? VISIBLE : GONE);
		int res=release ? arrowRelease : arrowPull;
		arrow.setVisibility(!refreshing && res!=0 ? VISIBLE : GONE);
		if(res!=0)
			arrow.setImageResource(res);
		stateText.setText(refreshing ? R.string.loading : release ? R.string.p2r_release : R.string.p2r_pull);
		// The last-updated line is filled in and shown again only when a new pull starts.
		if(refreshing)
			updatedText.setVisibility(GONE);
	}

	/** The indicator row: as high as the pull so far, its content pinned to the bottom. */
	private static class PullHeader extends FrameLayout{
		int height;
		final int fullHeight=Global.scale(60);

		PullHeader(Context context){
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			// Children are measured at the full height so the bottom-pinned content keeps its
			// size; the row then reports height, the pull so far, as its own, and the part above
			// its top is not shown.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY));
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}
}
