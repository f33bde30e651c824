/*
 * Data holder for one dialog-list row: peer profile, last message, photo.
 */
package com.syvitix.androidnmw5;

public class DialogEntry {
	public UserProfile profile;
	public Message lastMessage;
	public String lastMessagePhoto;
}
