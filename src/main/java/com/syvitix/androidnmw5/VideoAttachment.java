/*
 * Represents a video attached to a post, held either as plain fields or wrapped around a full
 * VideoFile. It crosses Parcel and DataOutputStream boundaries with a leading 0/1 flag that says
 * which of the two forms follows. A layout pass calls setViewSize and setPaddingAfter first;
 * getView then reads those transient values to build a FlowLayout item, showing the play icon and
 * title only when the box is large enough.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.androidnmw5.api.VideoFile;
import com.syvitix.androidnmw5.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class VideoAttachment extends Attachment implements Serializable, ThumbAttachment{
	public String title, image, bigImage;
	public int oid, vid;
	public String accessKey = null;
	public int duration;
	public VideoAttachment(String _title, String _image, int _oid, int _vid, int _duration) {
		title = _title;
		image = _image;
		oid = _oid;
		vid = _vid;
		duration = _duration;
	}
	/**
	 * An empty key becomes null, the same absent state the five-argument constructor leaves.
	 */
	public VideoAttachment(String _title, String _image, int _oid, int _vid, int _duration, String _akey) {
		title = _title;
		image = _image;
		oid = _oid;
		vid = _vid;
		duration = _duration;
		accessKey = _akey;
		if("".equals(_akey)){
			accessKey=null;
		}
	}
	public VideoAttachment(VideoFile vf){
		title=vf.title;
		image=vf.urlThumb;
		oid=vf.oid;
		vid=vf.vid;
		duration=vf.duration;
		bigImage=vf.urlBigThumb;
		vfile=vf;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag tells createFromParcel which branch to read, so the field order below must
		// match its constructor call exactly.
		dest.writeInt(vfile==null ? 0 : 1);
		if(vfile==null){
			dest.writeString(title);
			dest.writeString(image);
			dest.writeInt(oid);
			dest.writeInt(vid);
			dest.writeInt(duration);
			dest.writeString(accessKey);
		}else{
			vfile.writeToParcel(dest, 0);
		}
	}
	public static final Parcelable.Creator<VideoAttachment> CREATOR = new Parcelable.Creator<VideoAttachment>() {
		
		@Override
		public VideoAttachment[] newArray(int size) {
			return new VideoAttachment[size];
		}
		
		@Override
		public VideoAttachment createFromParcel(Parcel source) {
			// Arguments are evaluated left to right, so the reads follow the write order: title,
			// image, oid, vid, duration, key.
			if(source.readInt()==0){
				return new VideoAttachment(source.readString(), source.readString(), source.readInt(), source.readInt(), source.readInt(), source.readString());
			}else{
				return new VideoAttachment(VideoFile.CREATOR.createFromParcel(source));
			}
		}
	};
	@Override
	public View getFullView(Context context) {
		return getViewForList(context);
	}
	@Override
	public View getViewForList(Context context) {
		return getView(context, false);
	}
	public View getView(Context context, boolean big){
		VideoAttachView vav;
		if(!big)
			vav=(VideoAttachView)Attachment.getReusableView(context, "video");
		else
			vav=(VideoAttachView)View.inflate(context, R.layout.attach_video_big, null);
		// Without a VideoFile, a fresh one is built from the stored fields; image and bigImage are
		// not copied into it.
		if(vfile==null){
			vav.file=new VideoFile();
			vav.file.vid=vid;
			vav.file.oid=oid;
			vav.file.title=title;
			vav.file.duration=duration;
			vav.file.accessKey=accessKey;
		}else{
			vav.file=vfile;
		}
		vav.findViewById(R.id.video_preview).setLayoutParams(new FrameLayout.LayoutParams(displayW, displayH));
		// The second argument grows from 2 to 10 scaled units when setPaddingAfter(true) was
		// called.
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter ? 10 : 2));
		lp.breakAfter=this.breakAfter;
		lp.floating=this.floating;
		lp.width=displayW;
		lp.height=displayH;
		// Both sides must reach 100 scaled units; if scale returns its input, a 120x90 box hides
		// the icon because 90 is below 100.
		if(displayW>=Global.scale(100) && displayH>=Global.scale(100))
			vav.findViewById(R.id.video_play_icon).setVisibility(View.VISIBLE);
		else
			vav.findViewById(R.id.video_play_icon).setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the title's space in the layout.
		if(displayW>Global.scale(250))
			vav.findViewById(R.id.attach_title).setVisibility(View.VISIBLE);
		else
			vav.findViewById(R.id.attach_title).setVisibility(View.INVISIBLE);
		((TextView) vav.findViewById(R.id.attach_title)).setText(title);
		((TextView) vav.findViewById(R.id.attach_duration)).setText(String.format("%d:%02d", duration/60, duration%60));
		((ImageView) vav.findViewById(R.id.video_preview)).setImageBitmap(null);
		vav.setLayoutParams(lp);
		return vav;
	}
	private transient boolean paddingAfter, breakAfter, floating;
	private transient int displayW, displayH;
	@Override
	public void setPaddingAfter(boolean padding){
		paddingAfter=padding;
	}
	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// Unlike writeToParcel, a null accessKey is written as "" because writeUTF cannot take
		// null.
		os.writeInt(2);
		os.writeInt(vfile==null ? 0 : 1);
		if(vfile==null){
			os.writeUTF(title);
			os.writeUTF(image);
			os.writeInt(oid);
			os.writeInt(vid);
			os.writeInt(duration);
			os.writeUTF(accessKey==null ? "" : accessKey);
		}else{
			vfile.writeToStream(os);
		}
	}
	@Override
	public float getRatio() {
		// Matches getWidth and getHeight, 3200/2400, a 4:3 box.
		return 1.3333334f;
	}
	@Override
	public void setViewSize(float w, float h, boolean breakAfter, boolean floating) {
		// getView reads these; calling it before this method leaves both sizes at 0.
		displayW=Math.round(w);
		displayH=Math.round(h);
		this.breakAfter=breakAfter;
		this.floating=floating;
	}
	@Override
	public int getWidth() {
		return 3200;
	}
	@Override
	public int getHeight() {
		return 2400;
	}
	@Override
	public String getThumbURL() {
		return image;
	}
	
	@Override
	public String toString() {
		// For example, oid 5 and vid 42 give "video5_42".
		return "video"+oid+"_"+vid;
	}
	/**
	 * Set only by the VideoFile constructor; when present it takes precedence over the plain
	 * fields in parceling, serialization and getView.
	 */
	VideoFile vfile;
	@Override
	public int getWidth(char size) {
		return 3200;
	}
}
