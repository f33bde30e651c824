/*
 * setErrorInfo and setOnRetryListener look up the layout's own children, so both work only once
 * the view is inflated with them.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.androidnmw5.R;

/**
 * The root of R.layout.error: a message about a failed load and a retry button.
 */
public class ErrorView extends LinearLayout{

	public ErrorView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/** Shows the message for an API error; code -1 is a failed connection. */
	public void setErrorInfo(int code, String msg){
		String text;
		// The order is: -1 first whatever the message, then a non-empty message shown with its
		// code, else the generic error text.
		if(code==-1)
			text=getResources().getString(R.string.err_text);
		else if(msg!=null && msg.length()>0)
			text=getResources().getString(R.string.err_api, code, msg);
		else
			text=getResources().getString(R.string.error);
		((TextView)findViewById(R.id.error_text)).setText(text);
	}

	public void setOnRetryListener(OnClickListener l){
		findViewById(R.id.error_retry).setOnClickListener(l);
	}
}
