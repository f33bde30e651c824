/*
 * Holds a link's address and title, and writes them to a Parcel and a DataOutputStream in the same
 * order. Its view is built by Attachment.getCommonView. The text shown falls back to the address
 * when the title is null or empty. A tap listener is attached only for a non-empty address, so an
 * item without one gets a null click listener.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A link with a title, shown as the title over the address; a tap opens the address. Notes and
 * polls, which have no class of their own, come here too, a poll with no address.
 */
public class LinkAttachment extends Attachment{
	public String url, title;

	public LinkAttachment(String url, String title){
		this.url=url;
		this.title=title;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(url);
		dest.writeString(title);
	}

	public static final Parcelable.Creator<LinkAttachment> CREATOR=new Parcelable.Creator<LinkAttachment>(){
		@Override
		public LinkAttachment createFromParcel(Parcel in){
			// The arguments match the write order, url then title.
			return new LinkAttachment(in.readString(), in.readString());
		}

		@Override
		public LinkAttachment[] newArray(int size){
			return new LinkAttachment[size];
		}
	};

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// An int tag goes ahead of the fields. Null strings are written as "" because writeUTF
		// cannot write null.
		os.writeInt(5);
		os.writeUTF(url==null ? "" : url);
		os.writeUTF(title==null ? "" : title);
	}

	@Override
	public View getViewForList(Context context){
		View.OnClickListener click=null;
		if(url!=null && url.length()>0){
			click=new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The address is passed as stored, so whatever activity handles ACTION_VIEW
					// for that Uri opens it.
					v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			};
		}
		return getCommonView(context, title!=null && title.length()>0 ? title : url, url, click);
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
