/*
 * Holds one feed list's numeric id and its title as plain public fields.
 */
package com.syvitix.androidnmw5;

/**
 * A user-defined news feed list: its id and title.
 */
public class NewsfeedList{
	public int id;
	public String title;

	public NewsfeedList(int _id, String _title){
		id=_id;
		title=_title;
	}
}
