/*
 * Base for list screens. On attach it builds a white frame holding a hidden wrapper (the list plus
 * its empty-text view), a centred spinner and a hidden error view, and onCreateView returns that
 * frame. Subclasses can replace initListView and getEmptyText, and switch the visibility of
 * contentWrap, progress and errorView themselves.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.ui.ErrorView;

public abstract class BaseListFragment extends SherlockFragment {
	protected FrameLayout contentView, contentWrap;
	protected TextView emptyView;
	protected ProgressBar progress;
	protected ListView list;
	protected ErrorView errorView;

	protected ListView initListView(){
		ListView l=new ListView(getActivity());
		l.setSelector(R.drawable.highlight);
		l.setDivider(new ColorDrawable(0xFFDFE2E5));
		l.setDividerHeight(1);
		return l;
	}

	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		// The views are built in onAttach, so list and the other fields exist before onCreateView
		// runs.
		contentView=new FrameLayout(act);
		contentWrap=new FrameLayout(act);

		list=initListView();
		contentWrap.addView(list);
		contentView.addView(contentWrap);

		emptyView=new TextView(act);
		emptyView.setTextAppearance(act, R.style.EmptyTextView);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setText(getEmptyText());
		contentWrap.addView(emptyView);
		// The list shows emptyView only while its adapter is empty. Both sit in contentWrap, so
		// hiding the wrapper hides both.
		list.setEmptyView(emptyView);

		progress=new ProgressBar(act);
		// The spinner is added to contentView, not contentWrap, so it stays visible while the
		// wrapper is GONE.
		contentView.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));

		errorView=(ErrorView) View.inflate(act, R.layout.error, null);
		contentView.addView(errorView);

		// Starting state: only the spinner shows until a subclass reveals content or an error.
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		contentView.setBackgroundColor(0xFFFFFFFF);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return contentView;
	}

	/**
	 * By default the empty view stays blank.
	 */
	protected String getEmptyText(){ return ""; }
}
