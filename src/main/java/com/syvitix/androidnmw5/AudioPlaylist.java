/*
 * Plain holder for a playlist's numeric ID and title.
 */
package com.syvitix.androidnmw5;

public class AudioPlaylist{	
	
	public int id;
	public String title;
	
	public AudioPlaylist(){
	}
	
	public AudioPlaylist(int _id, String _title){
		id=_id;
		title=_title;
	}
}
