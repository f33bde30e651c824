package com.syvitix.androidnmw5.data;

import com.syvitix.androidnmw5.ChatUser;
import com.syvitix.androidnmw5.PhotoAttachment;

import java.util.ArrayList;
import java.util.HashMap;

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

	/**
	 * Photos of outgoing messages by the local id of their upload, as UploaderService reports
	 * them: the uploaded attachment, or null once the upload has failed. The message being sent
	 * reads its photo here.
	 */
	private static final HashMap<Integer, PhotoAttachment> uploads=new HashMap<Integer, PhotoAttachment>();

	public static void uploadDone(int localId, PhotoAttachment photo){
		synchronized(uploads){
			uploads.put(localId, photo);
		}
	}

	public static void uploadFailed(int localId){
		synchronized(uploads){
			uploads.put(localId, null);
		}
	}

	/** The uploaded photo of that upload; null while it runs or after it failed. */
	public static PhotoAttachment getUploadedPhoto(int localId){
		synchronized(uploads){
			return uploads.get(localId);
		}
	}
}
