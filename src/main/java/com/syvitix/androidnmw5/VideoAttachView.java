/*
 * A frame layout that opens the player for its video when tapped. The two-argument constructor,
 * which the layout inflater calls, installs the click listener once.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvitix.androidnmw5.api.VideoFile;

/**
 * The video tile: the root of the pooled "video" view (R.layout.attach_video) and of
 * R.layout.attach_video_big. VideoAttachment sets file and fills the children video_preview,
 * video_play_icon, attach_title and attach_duration; the list sets the preview image. A tap plays
 * file in NewVideoPlayerActivity.
 */
public class VideoAttachView extends FrameLayout{
	public VideoFile file;

	public VideoAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// file is read at tap time rather than when the listener is made, so a reused view
				// plays whatever file was set on it last.
				getContext().startActivity(new Intent(getContext(), NewVideoPlayerActivity.class).putExtra("file", (Parcelable) file));
			}
		});
	}

	/**
	 * Looks up the preview child on every call, so the inflated layout must contain an ImageView
	 * with the id video_preview.
	 */
	public void setImageBitmap(Bitmap bitmap){
		((ImageView) findViewById(R.id.video_preview)).setImageBitmap(bitmap);
	}
}
