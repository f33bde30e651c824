/*
 * Data holder for a group chat: its id, admin id, title and members.
 */
package com.syvitix.androidnmw5;

import java.util.ArrayList;

public class Chat {
	public int id;
	public int adminID;
	public String title;
	public ArrayList<ChatUser> users;
}
