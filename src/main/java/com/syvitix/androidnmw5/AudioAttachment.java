/*
 * A track as an attachment. It is made from the API fields or an AudioFile, copied through a
 * Parcel, and written to the cache under tag 3. Its list and full views are the same pooled
 * "audio" row. NewsItemView gives that row the post's playlist and this track's place in it.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A track. Its view is the pooled "audio" one, whose root is an AudioAttachView; NewsItemView
 * gives that view the post's playlist and this track's place in it.
 */
public class AudioAttachment extends Attachment{
	/**
	 * aid and oid identify the track with its owner; duration is in seconds.
	 */
	public int aid, oid, duration;
	public String artist, title;

	public AudioAttachment(int aid, int oid, String artist, String title, int duration){
		this.aid=aid;
		this.oid=oid;
		this.artist=artist;
		this.title=title;
		this.duration=duration;
	}

	public AudioAttachment(AudioFile file){
		this(file.aid, file.oid, file.artist, file.title, file.duration);
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// Order must match CREATOR's reads: aid, oid, artist, title, duration.
		dest.writeInt(aid);
		dest.writeInt(oid);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioAttachment> CREATOR=new Parcelable.Creator<AudioAttachment>(){
		@Override
		public AudioAttachment createFromParcel(Parcel in){
			// Java evaluates arguments left to right, so the reads line up with writeToParcel.
			return new AudioAttachment(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readInt());
		}

		@Override
		public AudioAttachment[] newArray(int size){
			return new AudioAttachment[size];
		}
	};

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// Tag 3, then the order case 3 of deserialize reads: aid, oid, artist, title, duration.
		os.writeInt(3);
		os.writeInt(aid);
		os.writeInt(oid);
		// writeUTF cannot take null, so null strings are stored as "".
		os.writeUTF(artist==null ? "" : artist);
		os.writeUTF(title==null ? "" : title);
		os.writeInt(duration);
	}

	@Override
	public View getViewForList(Context context){
		View v=getReusableView(context, "audio");
		((TextView) v.findViewById(R.id.attach_title)).setText(title);
		((TextView) v.findViewById(R.id.attach_subtitle)).setText(artist);
		((TextView) v.findViewById(R.id.attach_duration)).setText(String.format("%d:%02d", duration/60, duration%60));
		// A track takes a whole row of the container.
		v.setLayoutParams(getRowLayoutParams());
		return v;
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
