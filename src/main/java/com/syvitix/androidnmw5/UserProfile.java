/*
 * Holds one user's fields, moves them between screens as a Parcelable, and serves SearchIndexer
 * through matches() and getIndexChars(). Both of those work on the words of fullName. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, and booleans
 * travel as the ints 1 or 0.
 */
package com.syvitix.androidnmw5;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user, or a group shown as one (uid = -gid). university doubles as the subtitle line.
 */
public class UserProfile implements Parcelable, Indexable{
	public int uid;
	/** 0 offline, 1 online, 2 online from a phone (Global.getUserOnlineStatus). */
	public int online;
	public int country, city;
	public String firstName, lastName, fullName, photo, university, bdate;
	/** female */
	public boolean f;
	public boolean isFriend;

	public UserProfile(){
	}

	/**
	 * Reads in writeToParcel's order. A new field has to be added at the same place in both, or
	 * every later field is read into the wrong member.
	 */
	public UserProfile(Parcel in){
		uid=in.readInt();
		online=in.readInt();
		country=in.readInt();
		city=in.readInt();
		firstName=in.readString();
		lastName=in.readString();
		fullName=in.readString();
		photo=in.readString();
		university=in.readString();
		bdate=in.readString();
		f=in.readInt()==1;
		isFriend=in.readInt()==1;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(uid);
		dest.writeInt(online);
		dest.writeInt(country);
		dest.writeInt(city);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(fullName);
		dest.writeString(photo);
		dest.writeString(university);
		dest.writeString(bdate);
		dest.writeInt(f ? 1 : 0);
		dest.writeInt(isFriend ? 1 : 0);
	}

	public static final Parcelable.Creator<UserProfile> CREATOR=new Parcelable.Creator<UserProfile>(){
		@Override
		public UserProfile createFromParcel(Parcel in){
			return new UserProfile(in);
		}

		@Override
		public UserProfile[] newArray(int size){
			return new UserProfile[size];
		}
	};

	/**
	 * Case-insensitive: every word of the query must begin one of the name's words, in any order.
	 */
	@Override
	public boolean matches(String query){
		if(fullName==null)
			return false;
		// Example: the name "Alpha Beta Gamma" matches the query "gam al", because each query word
		// begins some name word, but "eta" fails. An empty query splits into one empty word, which
		// every word begins, so it matches any non-null name.
		String[] words=fullName.toLowerCase().split("\\s+");
		for(String q:query.toLowerCase().trim().split("\\s+")){
			boolean found=false;
			for(String w:words){
				if(w.startsWith(q)){
					found=true;
					break;
				}
			}
			if(!found)
				return false;
		}
		return true;
	}

	/**
	 * The lower-case first letter of each word of the name.
	 */
	@Override
	public char[] getIndexChars(){
		// These are the keys SearchIndexer files the profile under, and they agree with matches():
		// a query can only match when its first letter begins some name word. "Alpha Beta Gamma"
		// gives a, b and g. Leading whitespace in the name yields an empty first word, which is
		// skipped.
		StringBuilder sb=new StringBuilder();
		if(fullName!=null){
			for(String w:fullName.toLowerCase().split("\\s+")){
				if(w.length()>0)
					sb.append(w.charAt(0));
			}
		}
		return sb.toString().toCharArray();
	}
}
