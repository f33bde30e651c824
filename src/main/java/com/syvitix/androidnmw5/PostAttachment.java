/*
 * Holds a wall post's text as an attachment. writeToParcel and CREATOR carry just the text,
 * serialize writes tag 6 and the text, and the list and full views share one common view.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A wall post sent as an attachment, shown as a "wall post" label over the post's text.
 */
public class PostAttachment extends Attachment{
	public String text;

	public PostAttachment(String text){
		this.text=text;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(text);
	}

	public static final Parcelable.Creator<PostAttachment> CREATOR=new Parcelable.Creator<PostAttachment>(){
		@Override
		public PostAttachment createFromParcel(Parcel in){
			return new PostAttachment(in.readString());
		}

		@Override
		public PostAttachment[] newArray(int size){
			return new PostAttachment[size];
		}
	};

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		os.writeInt(6);
		// writeUTF cannot take null, so a missing text is written as an empty string; the Parcel
		// path keeps null as it is.
		os.writeUTF(text==null ? "" : text);
	}

	@Override
	public View getViewForList(Context context){
		return getCommonView(context, context.getString(R.string.att_post), text, null);
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
