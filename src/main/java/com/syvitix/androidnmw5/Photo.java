/*
 * Builds a photo from one of three sources: an API JSON object, a PhotoAttachment or a Parcel.
 * Each keeps the photo's sizes as a list of lettered images. The first two sources then pick the
 * thumbnail and full-size URLs from that list through setURLs. The Parcel path restores the URLs
 * exactly as they were written, so they are not picked again. writeToParcel and the Parcel
 * constructor must list the fields in the same order, since each reads back what the other wrote.
 */
package com.syvitix.androidnmw5;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One photo as the photo viewer shows it: its sizes, its counters (filled once by PhotosGetInfo,
 * then infoLoaded) and the on-screen bounds of the thumbnail it was opened from.
 */
public class Photo implements Parcelable{
	public int id, albumID, ownerID, userID;
	/** unix seconds, server time shifted by Global.timeDiff */
	public int date;
	public String descr, thumbURL, fullURL, accessKey;
	/**
	 * Kept in the API's order; getImage searches this list by letter.
	 */
	public ArrayList<Image> sizes=new ArrayList<Image>();
	public UserProfile user;
	public int nLikes, nComments, nTags;
	public boolean isLiked, canComment, infoLoaded;
	public ArrayList<PhotoTag> tags=new ArrayList<PhotoTag>();
	public Rect viewBounds;
	public int viewClipTop;

	public static class Image{
		public char type;
		public String url;
		public int width, height;
	}

	public Photo(){
	}

	/**
	 * Reads an API photo object asked with photo_sizes=1.
	 */
	public Photo(JSONObject o){
		id=o.optInt("pid");
		albumID=o.optInt("aid");
		ownerID=o.optInt("owner_id");
		// userID falls back to ownerID when the object has no user_id.
		userID=o.optInt("user_id", ownerID);
		date=Global.timeDiff+o.optInt("created");
		descr=o.optString("text", "");
		accessKey=o.optString("access_key", null);
		JSONArray a=o.optJSONArray("sizes");
		if(a!=null){
			for(int i=0;i<a.length();i++){
				JSONObject sz=a.optJSONObject(i);
				// Entries that are not objects are skipped instead of failing the whole photo.
				if(sz==null)
					continue;
				Image im=new Image();
				// A size without a type gets '?', which setURLs never asks for.
				im.type=sz.optString("type", "?").charAt(0);
				im.url=sz.optString("src");
				im.width=sz.optInt("width");
				im.height=sz.optInt("height");
				sizes.add(im);
			}
		}
		setURLs();
	}

	public Photo(PhotoAttachment att){
		id=att.pid;
		albumID=att.aid;
		ownerID=att.oid;
		userID=att.uid;
		// The attachment keeps server time; the shift to local time happens here, as it does in
		// the JSON constructor.
		date=Global.timeDiff+att.date;
		descr=att.descr;
		accessKey=att.accessKey;
		for(PhotoAttachment.Image pi:att.images){
			Image im=new Image();
			im.type=pi.type;
			im.url=pi.url;
			im.width=pi.width;
			im.height=pi.height;
			sizes.add(im);
		}
		setURLs();
	}

	public Photo(Parcel in){
		id=in.readInt();
		albumID=in.readInt();
		ownerID=in.readInt();
		userID=in.readInt();
		date=in.readInt();
		descr=in.readString();
		thumbURL=in.readString();
		fullURL=in.readString();
		accessKey=in.readString();
		int n=in.readInt();
		for(int i=0;i<n;i++){
			Image im=new Image();
			// The letter was written as an int and is cast back to a char.
			im.type=(char)in.readInt();
			im.url=in.readString();
			im.width=in.readInt();
			im.height=in.readInt();
			sizes.add(im);
		}
		user=in.readParcelable(UserProfile.class.getClassLoader());
		nLikes=in.readInt();
		nComments=in.readInt();
		nTags=in.readInt();
		isLiked=in.readInt()==1;
		canComment=in.readInt()==1;
		infoLoaded=in.readInt()==1;
		// user and viewBounds may be null; writeParcelable writes a null marker for them and
		// readParcelable gives null back.
		viewBounds=in.readParcelable(Rect.class.getClassLoader());
		viewClipTop=in.readInt();
	}

	/**
	 * The first size found of the given types, tried in order; null when there is none.
	 */
	public Image getImage(char... types){
		// Types are tried in the caller's order, not the list's. With sizes [x, y], getImage('y',
		// 'x') returns y.
		for(char t:types){
			for(Image im:sizes){
				if(im.type==t)
					return im;
			}
		}
		return null;
	}

	// thumb is the 'm' size; the full one is 'x', or 'y' first on dense screens and tablets
	private void setURLs(){
		Image thumb=getImage('m');
		thumbURL=thumb!=null ? thumb.url : null;
		// Example: on a dense screen with only an 'x' size, fullURL is the 'x' URL; with neither
		// size it is null.
		Image full=(Global.displayDensity>1 || Global.isTablet) ? getImage('y', 'x') : getImage('x');
		fullURL=full!=null ? full.url : null;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(id);
		dest.writeInt(albumID);
		dest.writeInt(ownerID);
		dest.writeInt(userID);
		dest.writeInt(date);
		dest.writeString(descr);
		dest.writeString(thumbURL);
		dest.writeString(fullURL);
		dest.writeString(accessKey);
		dest.writeInt(sizes.size());
		for(Image im:sizes){
			dest.writeInt(im.type);
			dest.writeString(im.url);
			dest.writeInt(im.width);
			dest.writeInt(im.height);
		}
		dest.writeParcelable(user, 0);
		dest.writeInt(nLikes);
		dest.writeInt(nComments);
		dest.writeInt(nTags);
		dest.writeInt(isLiked ? 1 : 0);
		dest.writeInt(canComment ? 1 : 0);
		dest.writeInt(infoLoaded ? 1 : 0);
		dest.writeParcelable(viewBounds, 0);
		dest.writeInt(viewClipTop);
	}

	public static final Parcelable.Creator<Photo> CREATOR=new Parcelable.Creator<Photo>(){
		@Override
		public Photo createFromParcel(Parcel in){
			return new Photo(in);
		}

		@Override
		public Photo[] newArray(int size){
			return new Photo[size];
		}
	};
}
