/*
 * Handles photos shared into the app by asking the user which album to add them to. It loads the
 * album list, then shows a pick list with an extra "new album" entry. It then passes multiple
 * streams to UploaderService, or a single stream to SendSinglePhotoActivity, together with the
 * album id and title. The incoming intent is kept in a field so that doSend can read its action
 * and stream extras after the dialog closes.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendToAlbumActivity extends Activity{
	/**
	 * The share intent received at creation. Inside doSend, local variables of the same name hide
	 * it after their declaration.
	 */
	Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState){
		try{
			// Calls overridePendingTransition(0, 0) by reflection to turn off the open animation.
			// Any exception is ignored.
			Activity.class.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE).invoke(this, 0, 0);
		}catch(Exception x){}

		super.onCreate(savedInstanceState);

		intent=getIntent();
		// An empty view keeps the screen blank behind the progress and album dialogs.
		setContentView(new View(this));

		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();

		new APIRequest("photos.getAlbums").handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject j){
				try{
					JSONArray albums=j.optJSONArray("response");
					// The response is a plain array of albums. The last entry is always "new
					// album", with id -1.
					int n=albums!=null ? albums.length() : 0;
					final String[] atitles=new String[n+1];
					final int[] aids=new int[atitles.length];
					for(int i=0;i<n;i++){
						atitles[i]=albums.getJSONObject(i).getString("title");
						aids[i]=albums.getJSONObject(i).getInt("aid");
					}
					atitles[n]=getResources().getString(R.string.new_album);
					aids[n]=-1;
					pdlg.dismiss();

					// The dialog is built through runOnUiThread, whichever thread the handler runs
					// on.
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							showDialog(atitles, aids);
						}
					});
				}catch(Exception x){
					pdlg.dismiss();
					finish();
					Log.w("vk", x);
				}
			}

			@Override
			public void fail(int code, String message){
				pdlg.dismiss();
				finish();
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	/**
	 * Both branches pass the album id as the string "aid" in a map and the title as "info". An
	 * intent with any other action sends nothing.
	 */
	public void doSend(int aid, String title){
		if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
			ArrayList<Parcelable> list=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			Intent intent=new Intent(this, UploaderService.class);
			intent.putParcelableArrayListExtra("files", list);
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("aid", aid+"");
			intent.putExtra("req_params", params);
			intent.putExtra("info", title);
			intent.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
			startService(intent);
		}else if(Intent.ACTION_SEND.equals(intent.getAction())){
			Uri uri=intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Intent intent=new Intent(this, SendSinglePhotoActivity.class);
			intent.putExtra("file", uri);
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("aid", aid+"");
			intent.putExtra("req_params", params);
			intent.putExtra("info", title);
			startActivity(intent);
		}
	}

	/**
	 * finish() runs first but does not stop this method, so the send or album creation still
	 * starts afterwards.
	 */
	public void showDialog(final String[] atitles, final int[] aids){
		new VKAlertDialog.Builder(this).setTitle(R.string.select_album)
				.setItems(atitles, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int which){
				finish();
				if (aids[which]==-1){
					createAlbumAndSend();
				}else 
					doSend(aids[which], atitles[which]);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0){
				finish();
			}
		}).show();
	}

	/**
	 * Creates an album named from new_album_title, then sends to the "aid" the server returns. If
	 * parsing fails, the exception is swallowed and nothing is sent.
	 */
	private void createAlbumAndSend(){
		new APIRequest("photos.createAlbum").param("title", getResources().getString(R.string.new_album_title)).handler(new APIRequest.APIHandler(){

			@Override
			public void success(JSONObject j){
				try{
					doSend(j.getJSONObject("response").getInt("aid"), getResources().getString(R.string.new_album_title));
				}catch(Exception x){

				}
			}

			@Override
			public void fail(int code, String message){
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
}
