package com.syvitix.androidnmw5.data;

import com.syvitix.androidnmw5.ChatUser;

import java.util.ArrayList;

public class Messages{
	/**
	 * Builds the photo spec of a group chat from its members, in the form GetMessageInfo uses:
	 * "M" followed by "|" and the photo URL of each of the first four members that have one, e.g.
	 * "M|a|b" for two. It stays "M" for a chat without such members.
	 */
	public static String createChatPhoto(ArrayList<ChatUser> users){
		String photo="M";
		int n=0;
		for(ChatUser cu:users){
			if(n>=4)
				break;
			if(cu.user==null || cu.user.photo==null)
				continue;
			photo+="|"+cu.user.photo;
			n++;
		}
		return photo;
	}
}
