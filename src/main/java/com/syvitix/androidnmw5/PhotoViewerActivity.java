/*
 * Hosts one fragment whose class name comes from the intent's "class" extra. That class is loaded
 * by reflection from the fragments package and given the "args" bundle. If it cannot be built, the
 * activity shows an error toast and closes. Closing and back presses are routed to
 * PhotoViewerFragment, and the activity really finishes only after the fragment's out-animation
 * ends, with no window transition.
 */
package com.syvitix.androidnmw5;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.syvitix.androidnmw5.fragments.PhotoViewerFragment;

public class PhotoViewerActivity extends SherlockFragmentActivity{

	private FrameLayout contentView;
	private SherlockFragment fragment;
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Below API level 9 the window is switched to a 32-bit RGBA format.
		if(Build.VERSION.SDK_INT<9) getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// The up arrow appears only when this activity was opened on top of another one in its
		// task.
		if(!isTaskRoot())
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		contentView=new FrameLayout(this);
		contentView.setId(R.id.fragment_wrapper);
		setContentView(contentView);
		
		Intent intent=getIntent();
		String cls=intent.getStringExtra("class");
		try{
			Class clazz=Class.forName("com.syvitix.androidnmw5.fragments."+cls);
			fragment=(SherlockFragment)clazz.newInstance();
			fragment.setArguments(getIntent().getBundleExtra("args"));
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, fragment, "news").commit();
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		// With no fragment back stack, super.onBackPressed calls the overridden finish, so the
		// out-animation has already started when onPrepareDismiss runs.
		super.onBackPressed();
		((PhotoViewerFragment)fragment).onPrepareDismiss();
	}
	
	@Override
	public void finish(){
		// no viewer fragment to animate out, e.g. when it could not be created
		if(!(fragment instanceof PhotoViewerFragment)){
			super.finish();
			return;
		}
		((PhotoViewerFragment)fragment).animateOut(new Runnable(){
			public void run(){
				// The qualified super call skips this override and ends the activity; zero
				// animations suppress the window transition after the fragment's own.
				PhotoViewerActivity.super.finish();
				overridePendingTransition(0, 0);
			}
		});	
	}
	
	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim){
		Log.i("vk", "override pending transition "+enterAnim+" "+exitAnim);
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home arrow behaves exactly like the back key.
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
