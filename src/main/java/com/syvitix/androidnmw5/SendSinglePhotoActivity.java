/*
 * Shows a preview of one image and a caption field, then hands the image to UploaderService for an
 * album. The caller's intent must carry the image URI in "file" and the request map in
 * "req_params"; without either the screen closes at once. The optional "info" title is shown in
 * the action bar and passed on unchanged to the service. send() adds the trimmed caption to that
 * same map, starts the service and closes.
 */
package com.syvitix.androidnmw5;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.util.HashMap;

/**
 * One shared image on its way to an album: shows it, takes a caption and hands both to
 * UploaderService (type 1), with the album in "req_params" and its title in "info" as
 * SendToAlbumActivity gives them.
 */
public class SendSinglePhotoActivity extends SherlockActivity{
	private Uri file;
	private HashMap<String, String> params;
	private EditText caption;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		file=getIntent().getParcelableExtra("file");
		// The cast is unchecked. The caller's map is used as is, and send() adds "text" to it.
		params=(HashMap<String, String>) getIntent().getSerializableExtra("req_params");
		if(file==null || params==null){
			finish();
			return;
		}
		String album=getIntent().getStringExtra("info");
		setTitle(album!=null ? album : getString(R.string.select_album));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LinearLayout form=new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		int p=Global.scale(12);
		form.setPadding(p, p, p, p);
		ImageView preview=new ImageView(this);
		preview.setAdjustViewBounds(true);
		preview.setMaxHeight(Global.scale(240));
		// A null from loadPreview leaves the image view empty, and the form still works without a
		// preview.
		preview.setImageBitmap(loadPreview());
		form.addView(preview);
		caption=new EditText(this);
		caption.setHint(R.string.photo_caption_hint);
		caption.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		caption.setMinLines(2);
		form.addView(caption);
		setContentView(form);
	}

	/** The image cut down to about 480 px, or null when it cannot be read. */
	private Bitmap loadPreview(){
		try{
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// The first pass reads only the image size, not its pixels. It uses up the stream, so
			// the stream is opened again for the real decode.
			opts.inJustDecodeBounds=true;
			InputStream in=getContentResolver().openInputStream(file);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Example: a 2000 x 1500 image gives 2000 / 480 = 4, so it is decoded at 500 x 375. An
			// image 480 px or smaller keeps the factor 1. The decoder may round the factor down to
			// a power of two, so the result can be larger than 480.
			opts.inSampleSize=Math.max(1, Math.max(opts.outWidth, opts.outHeight)/480);
			opts.inJustDecodeBounds=false;
			in=getContentResolver().openInputStream(file);
			Bitmap bmp=BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bmp;
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(R.string.upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==android.R.id.home)
			finish();
		else
			send();
		return true;
	}

	private void send(){
		// UploaderService sets the caption with photos.edit once the photo is saved
		String text=caption.getText().toString().trim();
		if(text.length()>0)
			params.put("text", text);
		Intent intent=new Intent(this, UploaderService.class);
		intent.putExtra("file", file.toString());
		intent.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
		intent.putExtra("req_params", params);
		// The album title goes to the service beside the map, and is null when the caller gave
		// none.
		intent.putExtra("info", getIntent().getStringExtra("info"));
		startService(intent);
		finish();
	}
}
