/*
 * Holds one photo album as a plain value and moves it between Android components through a Parcel.
 * The Parcel constructor reads the six ints and three strings in exactly the order writeToParcel
 * writes them, so adding or reordering a field means changing both together. CREATOR is the entry
 * point the platform uses to rebuild an album from a Parcel.
 */
package com.syvitix.androidnmw5.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo album. Made-up ids: -9000 the photos the user is tagged in, -9001 the favourites.
 * privacy is -1 when the server did not report it.
 */
public class PhotoAlbum implements Parcelable{
	public int id, oid;
	/** unix seconds */
	public int created, updated;
	public int numPhotos, privacy;
	public String title, descr, thumbURL;

	public PhotoAlbum(){
	}

	/**
	 * Fields must be read in writeToParcel's order, because a mismatch silently shifts every later
	 * value into the wrong field.
	 */
	public PhotoAlbum(Parcel in){
		id=in.readInt();
		oid=in.readInt();
		created=in.readInt();
		updated=in.readInt();
		numPhotos=in.readInt();
		privacy=in.readInt();
		title=in.readString();
		descr=in.readString();
		thumbURL=in.readString();
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(id);
		dest.writeInt(oid);
		dest.writeInt(created);
		dest.writeInt(updated);
		dest.writeInt(numPhotos);
		dest.writeInt(privacy);
		dest.writeString(title);
		dest.writeString(descr);
		dest.writeString(thumbURL);
	}

	public static final Parcelable.Creator<PhotoAlbum> CREATOR=new Parcelable.Creator<PhotoAlbum>(){
		@Override
		public PhotoAlbum createFromParcel(Parcel in){
			return new PhotoAlbum(in);
		}

		@Override
		public PhotoAlbum[] newArray(int size){
			return new PhotoAlbum[size];
		}
	};
}
