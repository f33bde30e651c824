/*
 * Adds a title and a photo count to the photo fields, which hold the cover sizes. The Parcel and
 * stream constructors read the photo part through super first, then the title and count. This
 * mirrors writeToParcel and serialize, which write in the same order. The list and full views are
 * the same pooled "album" view.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A photo album: its cover photo's sizes (the PhotoAttachment part), its title and its number of
 * photos. Its view comes from the "album" pool; the list loads the cover from getThumbURL into
 * R.id.attach_album_image.
 */
public class AlbumAttachment extends PhotoAttachment{
	public String title;
	public int count;

	public AlbumAttachment(Image[] cover, int oid, int aid, String title, int count){
		// Only the cover, owner and album id go into the photo part; the other arguments are zeros
		// and empty strings.
		super(cover, oid, 0, aid, "", 0, 0, "");
		this.title=title;
		this.count=count;
	}

	/**
	 * Reads in the order writeToParcel writes: the photo part, then the title, then the count.
	 */
	protected AlbumAttachment(Parcel in){
		super(in);
		title=in.readString();
		count=in.readInt();
	}

	protected AlbumAttachment(DataInputStream in) throws IOException{
		super(in);
		title=in.readUTF();
		count=in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(title);
		dest.writeInt(count);
	}

	public static final Parcelable.Creator<AlbumAttachment> CREATOR=new Parcelable.Creator<AlbumAttachment>(){
		@Override
		public AlbumAttachment createFromParcel(Parcel in){
			return new AlbumAttachment(in);
		}

		@Override
		public AlbumAttachment[] newArray(int size){
			return new AlbumAttachment[size];
		}
	};

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// Tag 8 routes Attachment.deserialize to the stream constructor. writeFields writes the
		// photo part that super(in) reads back.
		os.writeInt(8);
		writeFields(os);
		// writeUTF cannot take null, so a null title is stored as "" and reads back empty.
		os.writeUTF(title==null ? "" : title);
		os.writeInt(count);
	}

	@Override
	public View getViewForList(Context context){
		View v=getReusableView(context, "album");
		((TextView) v.findViewById(R.id.attach_title)).setText(title);
		((TextView) v.findViewById(R.id.attach_subtitle)).setText(context.getResources().getQuantityString(R.plurals.att_album_photos, count, count));
		// Flow params let albums sit side by side instead of taking whole rows.
		v.setLayoutParams(getFlowLayoutParams());
		return v;
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
