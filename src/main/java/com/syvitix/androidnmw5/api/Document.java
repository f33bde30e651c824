/*
 * Holds a user's document as plain data that can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must use the same fields in the same order,
 * three ints and then five strings. If one changes without the other, every field after the change
 * is read into the wrong slot.
 */
package com.syvitix.androidnmw5.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's document. size is in bytes, size_str the same for display; thumb is "" without a
 * preview.
 */
public class Document implements Parcelable{
	public int did, oid, size;
	public String title, ext, url, thumb, size_str;

	public Document(){
	}

	public Document(Parcel in){
		did=in.readInt();
		oid=in.readInt();
		size=in.readInt();
		title=in.readString();
		ext=in.readString();
		url=in.readString();
		thumb=in.readString();
		size_str=in.readString();
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(did);
		dest.writeInt(oid);
		dest.writeInt(size);
		dest.writeString(title);
		dest.writeString(ext);
		dest.writeString(url);
		dest.writeString(thumb);
		dest.writeString(size_str);
	}

	public static final Parcelable.Creator<Document> CREATOR=new Parcelable.Creator<Document>(){
		@Override
		public Document createFromParcel(Parcel in){
			return new Document(in);
		}

		@Override
		public Document[] newArray(int size){
			return new Document[size];
		}
	};
}
