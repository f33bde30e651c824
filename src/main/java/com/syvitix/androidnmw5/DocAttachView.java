/*
 * Row view for a document attachment that shows the file's title and reacts to taps. A .gif plays
 * inline in a GifView, one static instance shared by every DocAttachView, so at most one GIF shows
 * at a time. Other files, and a long press on a GIF, open the URL through an ACTION_VIEW activity.
 * setData must run before any click, because the click handlers read fileName.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.androidnmw5.ui.GifView;

public class DocAttachView extends LinearLayout implements OnClickListener, OnLongClickListener {
	String url="";
    public String fileName;
    public String thumb;
	public DocAttachView(Context context) {
		super(context);
	}
	public DocAttachView(Context context, AttributeSet attrs) {
		// Only this inflation constructor installs the click listeners; the plain constructor
		// leaves the view inert.
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(gifView!=null && gifView.getParent()==this){
			gifView=null;
		}
	}
	
	public void setData(String fn, String u, int size, String thumb){
		url=u;
        fileName=fn;
        this.thumb =thumb;
        ((TextView) findViewById(R.id.att_doc_title)).setText(fn);
		// With no URL the view becomes a static tile: listeners are removed and the first child
		// becomes a 150-by-150 box sized through Global.scale.
		if(url==null || url.length()==0){
			setOnClickListener(null);
			setOnLongClickListener(null);
			setBackgroundColor(Color.WHITE);
			getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(Global.scale(150), Global.scale(150)));
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With a thumbnail and no GIF playing here, the default measurement stands; otherwise the
		// width is forced to the full size the parent offers.
		if(thumb!=null && thumb.length()!=0 && (gifView==null || gifView.getParent()!=this))
			return;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMeasuredHeight());
	}
	private static GifView gifView;
	public void onClick(View v) {
		if(fileName.endsWith(".gif")){
			if(gifView==null){
				gifView=new GifView(getContext());
				getChildAt(0).setVisibility(View.GONE);
				addView(gifView);
				gifView.loadURL(url);
			}else{
				// Read before removeView, after which getParent no longer points at the old row.
				boolean inOtherParent=gifView.getParent()!=this;
				((ViewGroup)gifView.getParent()).getChildAt(0).setVisibility(View.VISIBLE);
				((ViewGroup)gifView.getParent()).removeView(gifView);
				gifView=null;
				requestLayout();
				// The repeated call finds gifView null and opens a fresh GIF in this row, so one
				// tap switches from another row's GIF, while tapping the same row only closes it.
				if(inOtherParent)
					onClick(v);
			}
		}else{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getContext().startActivity(intent);
		}
	}
	
	public boolean onLongClick(View v){
		if(fileName.endsWith(".gif")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getContext().startActivity(intent);
			return true;
		}
		return false;
	}

}
