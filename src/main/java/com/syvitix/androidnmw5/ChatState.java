/*
 * Per-conversation state: the chat's view, activity flags, queued messages and message-ID lists,
 * known conference members with their photos, and a paging offset.
 */
package com.syvitix.androidnmw5;

import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;
import java.util.Vector;

public class ChatState {
	View rootView=null;
	boolean isActive=false;
	boolean isForeground=false;
	Vector<Message> messagesToAdd=new Vector<Message>();
	Vector<Integer> unreadIDs=new Vector<Integer>();
	Vector<Integer> receivedIDs=new Vector<Integer>();
	Vector<Integer> sentIDs=new Vector<Integer>();
	boolean isConference=false;
	HashMap<Integer, UserProfile> knownConfUsers=new HashMap<Integer, UserProfile>();
	HashMap<Integer, Bitmap> userPhotos=new HashMap<Integer, Bitmap>();
	UserProfile profile;
	int offset=0;
	public ChatState(UserProfile _profile){
		profile=_profile;
		// A uid above 2000000000 marks a conference, e.g. 2000000005 sets the flag while
		// 2000000000 does not.
		if(profile.uid>2000000000){
			isConference=true;
		}
	}
}
