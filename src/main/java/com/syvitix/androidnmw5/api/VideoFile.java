/*
 * Holds one video's metadata and stream addresses and can serialize itself two ways. A Parcel
 * passes it between Android components, and a DataOutputStream writes it to a byte stream. Both
 * formats use the same field order, five ints then twelve strings, and neither stores field names,
 * so every writer and reader must keep that order. The stream form writes each string behind a
 * boolean flag via writeString and readString.
 */
package com.syvitix.androidnmw5.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A video with its stream addresses; a url is null when that quality is missing, and urlExternal
 * is a page to open instead. Serializable because VideoAttachment, which is, holds one.
 */
public class VideoFile implements Parcelable, Serializable{
	public int vid, oid, duration, views;
	/** unix seconds, server time shifted by Global.timeDiff */
	public int date;
	public String title, descr, urlThumb, urlBigThumb;
	/**
	 * Each url may be null, and both formats keep null distinct from an empty string.
	 */
	public String url240, url360, url480, url720, urlExternal;
	public String ownerName, ownerPhoto, accessKey;

	public VideoFile(){
	}

	/**
	 * Reads fields in writeToParcel's order. Adding a field means updating the constructor,
	 * writeToParcel, writeToStream and readFromStream together.
	 */
	public VideoFile(Parcel in){
		vid=in.readInt();
		oid=in.readInt();
		duration=in.readInt();
		views=in.readInt();
		date=in.readInt();
		title=in.readString();
		descr=in.readString();
		urlThumb=in.readString();
		urlBigThumb=in.readString();
		url240=in.readString();
		url360=in.readString();
		url480=in.readString();
		url720=in.readString();
		urlExternal=in.readString();
		ownerName=in.readString();
		ownerPhoto=in.readString();
		accessKey=in.readString();
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(vid);
		dest.writeInt(oid);
		dest.writeInt(duration);
		dest.writeInt(views);
		dest.writeInt(date);
		dest.writeString(title);
		dest.writeString(descr);
		dest.writeString(urlThumb);
		dest.writeString(urlBigThumb);
		dest.writeString(url240);
		dest.writeString(url360);
		dest.writeString(url480);
		dest.writeString(url720);
		dest.writeString(urlExternal);
		dest.writeString(ownerName);
		dest.writeString(ownerPhoto);
		dest.writeString(accessKey);
	}

	public static final Parcelable.Creator<VideoFile> CREATOR=new Parcelable.Creator<VideoFile>(){
		@Override
		public VideoFile createFromParcel(Parcel in){
			return new VideoFile(in);
		}

		@Override
		public VideoFile[] newArray(int size){
			return new VideoFile[size];
		}
	};

	/**
	 * Writes the same fields, in the same order, as writeToParcel; readFromStream reads them back.
	 */
	public void writeToStream(DataOutputStream os) throws IOException{
		os.writeInt(vid);
		os.writeInt(oid);
		os.writeInt(duration);
		os.writeInt(views);
		os.writeInt(date);
		writeString(os, title);
		writeString(os, descr);
		writeString(os, urlThumb);
		writeString(os, urlBigThumb);
		writeString(os, url240);
		writeString(os, url360);
		writeString(os, url480);
		writeString(os, url720);
		writeString(os, urlExternal);
		writeString(os, ownerName);
		writeString(os, ownerPhoto);
		writeString(os, accessKey);
	}

	/**
	 * Reads the layout writeToStream produces. A stream that ends early makes DataInputStream
	 * throw EOFException.
	 */
	public static VideoFile readFromStream(DataInputStream is) throws IOException{
		VideoFile f=new VideoFile();
		f.vid=is.readInt();
		f.oid=is.readInt();
		f.duration=is.readInt();
		f.views=is.readInt();
		f.date=is.readInt();
		f.title=readString(is);
		f.descr=readString(is);
		f.urlThumb=readString(is);
		f.urlBigThumb=readString(is);
		f.url240=readString(is);
		f.url360=readString(is);
		f.url480=readString(is);
		f.url720=readString(is);
		f.urlExternal=readString(is);
		f.ownerName=readString(is);
		f.ownerPhoto=readString(is);
		f.accessKey=readString(is);
		return f;
	}

	// a flag byte keeps null apart from "", since writeUTF takes no null
	private static void writeString(DataOutputStream os, String s) throws IOException{
		// writeUTF limits the encoded text to 65535 bytes and throws UTFDataFormatException beyond
		// that, which ends the whole writeToStream.
		os.writeBoolean(s!=null);
		if(s!=null)
			os.writeUTF(s);
	}

	private static String readString(DataInputStream is) throws IOException{
		// Must be called exactly where writeString was, or the flag is read from the wrong byte
		// and every later field is corrupted.
		return is.readBoolean() ? is.readUTF() : null;
	}
}
