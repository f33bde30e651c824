/*
 * A playable track passed to the player through Parcels. Identity is the pair (oid, aid): equals
 * and hashCode use only these, so lists and sets match tracks whatever their url or title.
 * equalsAdded links a copy saved to the user's list back to the track it came from, through oldAid
 * and oldOid.
 */
package com.syvitix.androidnmw5;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio track. Two files are equal when they have the same owner and id.
 */
public class AudioFile implements Parcelable{
	public int aid, oid, duration, lyricsID, playlistID;
	public String artist, title, url;
	/** duration as "m:ss" */
	public String durationS;
	/** The ids the track had before it was added to the user's own list; 0 when it was not. */
	public int oldAid, oldOid;
	/**
	 * Not written to the Parcel, so a copy always starts false.
	 */
	public boolean retried;

	public AudioFile(){
	}

	public AudioFile(int _aid, int _oid, String _artist, String _title, int _duration, String _url){
		aid=_aid;
		oid=_oid;
		artist=_artist;
		title=_title;
		duration=_duration;
		url=_url;
		// Only this constructor fills durationS; the empty constructor leaves it null. 200 seconds
		// gives "3:20".
		durationS=String.format("%d:%02d", duration/60, duration%60);
	}

	public AudioFile(Parcel in){
		aid=in.readInt();
		oid=in.readInt();
		duration=in.readInt();
		lyricsID=in.readInt();
		playlistID=in.readInt();
		artist=in.readString();
		title=in.readString();
		url=in.readString();
		durationS=in.readString();
		oldAid=in.readInt();
		oldOid=in.readInt();
	}

	@Override
	public boolean equals(Object o){
		if(!(o instanceof AudioFile))
			return false;
		AudioFile a=(AudioFile)o;
		// Compares ids only, so two fetches of the same track with different urls are equal.
		return a.aid==aid && a.oid==oid;
	}

	@Override
	public int hashCode(){
		// Uses the same two ids as equals; oid 2 and aid 5 give 67.
		return oid*31+aid;
	}

	/**
	 * True when f is this track after it was added to the user's list under new ids.
	 */
	public boolean equalsAdded(AudioFile f){
		// The oldAid!=0 check keeps a track that was never added from matching a track whose aid
		// is 0.
		return f!=null && f.oldAid!=0 && f.oldAid==aid && f.oldOid==oid;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// Order must match AudioFile(Parcel) field for field.
		dest.writeInt(aid);
		dest.writeInt(oid);
		dest.writeInt(duration);
		dest.writeInt(lyricsID);
		dest.writeInt(playlistID);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(durationS);
		dest.writeInt(oldAid);
		dest.writeInt(oldOid);
	}

	public static final Parcelable.Creator<AudioFile> CREATOR=new Parcelable.Creator<AudioFile>(){
		@Override
		public AudioFile createFromParcel(Parcel in){
			return new AudioFile(in);
		}

		@Override
		public AudioFile[] newArray(int size){
			return new AudioFile[size];
		}
	};
}
