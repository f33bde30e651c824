/*
 * Shows a profile wall for the id in the "id" argument (the signed-in user's Global.uid when
 * absent) and keeps it in step with app broadcasts. onAttach builds the ProfileView, starts its
 * load and sets the title; onCreateView returns that same instance, and menu calls and foreign
 * activity results are forwarded to it. A receiver registered in onCreate and unregistered in
 * onDestroy applies post and avatar changes to the view. showUpdatePhotoDlg opens the image
 * picker, and onActivityResult uploads the picked image, opens the profile photos or confirms
 * deletion through deletePhoto.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.ImagePickerActivity;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.ProfileView;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.UploaderService;
import com.syvitix.androidnmw5.VKAlertDialog;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.PhotosDeleteAvatar;

import java.util.ArrayList;

public class ProfileFragment extends SherlockFragment
{
private ProfileView view;
/**
 * Request code that marks picker results, so onActivityResult can tell them from results meant for
 * the view.
 */
private static final int AVA_RESULT=3901;
private int uid;
/**
 * Reads view and uid, which onAttach sets; onAttach runs before onCreate registers this receiver,
 * so both are ready before any broadcast arrives.
 */
private BroadcastReceiver receiver=new BroadcastReceiver(){
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if("com.syvitix.androidnmw5.NEW_POST_ADDED".equals(intent.getAction())){
			NewsEntry post=intent.getParcelableExtra("entry");
			// Only posts owned by the profile on screen are prepended; other owners' new posts are
			// ignored.
			if(post.ownerID==uid){
				view.prepend(post);
			}
		}
		if("com.syvitix.androidnmw5.POST_DELETED".equals(intent.getAction())){
			// Missing extras default to 0 and are passed to the view unchanged.
			view.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
		}
		if("com.syvitix.androidnmw5.POST_UPDATED".equals(intent.getAction())){
			view.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getIntExtra("retweets", 0), intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
		}
		if("com.syvitix.androidnmw5.POST_REPLACED".equals(intent.getAction())){
			NewsEntry post=intent.getParcelableExtra("entry");
			// Accepts a replacement owned by either the signed-in user or the shown profile.
			if(post.ownerID==Global.uid || post.ownerID==uid)
				view.replace(post);
		}
		if("com.syvitix.androidnmw5.USER_PHOTO_CHANGED".equals(intent.getAction())){
			// The new avatar applies only when this is the signed-in user's own profile, which uid
			// 0 or Global.uid denotes.
			if(uid==0 || uid==Global.uid)
				view.setUserPhoto(intent.getStringExtra("photo"));
		}
	}
};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.androidnmw5.NEW_POST_ADDED");
		filter.addAction("com.syvitix.androidnmw5.POST_DELETED");
		filter.addAction("com.syvitix.androidnmw5.POST_UPDATED");
		filter.addAction("com.syvitix.androidnmw5.POST_REPLACED");
		filter.addAction("com.syvitix.androidnmw5.USER_PHOTO_CHANGED");
		// Registered on the application context with a permission, so only senders holding that
		// permission are delivered.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// unregisterReceiver throws if the receiver is not registered; any exception here is
			// ignored.
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		SherlockFragmentActivity activity=getSherlockActivity();
		activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		// uid is assigned inside the call, so the view and the receiver see the same id;
		// getArguments() must not be null.
		view=new ProfileView(act, uid=getArguments().getInt("id", Global.uid), this);
		view.loadInitial();
		setHasOptionsMenu(true);
		// A negative id gets the group title, any other the profile title.
		activity.setTitle(uid<0 ? R.string.group : R.string.profile);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		view.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return view.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Nothing is inflated; the view built in onAttach is returned every time.
		return view;
	}

	public void showUpdatePhotoDlg(){
		Intent intent=new Intent(getActivity(), ImagePickerActivity.class);
		// The two custom actions are sent in this order, so "open" comes back as option 0 and
		// "delete" as option 1.
		intent.putExtra("allow_album", false);
		ArrayList<String> acts=new ArrayList<String>();
		acts.add(getString(R.string.open));
		acts.add(getString(R.string.delete));
		intent.putExtra("custom", acts);
		startActivityForResult(intent, AVA_RESULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_OK means an image was picked; its Uri goes as a string to UploaderService for a
		// profile photo upload.
		if(requestCode==AVA_RESULT && resultCode==Activity.RESULT_OK){
			Uri uri=data.getData();
			Intent intent=new Intent(getActivity(), UploaderService.class);
			intent.putExtra("type", UploaderService.TYPE_PROFILE_PHOTO);
			intent.putExtra("file", uri.toString());
			getActivity().startService(intent);
		}

		// Result code 1 means a custom action was chosen; a missing "option" reads as 0 and opens
		// the photos.
		if(requestCode==AVA_RESULT && resultCode==1){
			int idx=data.getIntExtra("option", 0);
			if(idx==0)
				view.openProfilePhotos();
			if(idx==1){
				new VKAlertDialog.Builder(getActivity())
						.setTitle(R.string.confirm)
						.setMessage(R.string.delete_photo_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								deletePhoto();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		}
		// Other results come from the screens the view opens: the status editor's.
		if(requestCode!=AVA_RESULT)
			view.onActivityResult(requestCode, resultCode, data);
	}

	private void deletePhoto()
	{
		new PhotosDeleteAvatar()
				.setCallback(new PhotosDeleteAvatar.Callback(){
					@Override
					public void success(String newPhoto)
					{
						view.setUserPhoto(newPhoto);
					}

					@Override
					public void fail(int ecode, String emsg)
					{
						// Error code -1 gets its own message; every other code shows the generic
						// error.
						Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					}
				})
				.wrapProgress(getActivity())
				.exec(getActivity());
	}
}
