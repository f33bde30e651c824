/*
 * Data holder for a chat member, the user who invited them, and the invite time.
 */
package com.syvitix.androidnmw5;

public class ChatUser {
	public UserProfile user, inviter;
	public int inviteDate;
}
