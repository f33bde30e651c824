/*
 * Holds one notifications row as fields only, filled by NotificationsGet.parseItem. Which fields
 * are set depends on feedbackType: users for the grouped kinds, parent for a post, and
 * commentUser, displayableText and commentID for a comment.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the notifications list.
 * feedbackType: 1 and 4 users grouped by action, 2 a post, 3 a comment.
 * action: 1 like, 2 repost, 3 follow, 4 post, 5 mention, 6 accepted request.
 * parentType: what it is about: 0 nothing, 1 post, 2 photo, 3 video, 4 comment, 5 topic.
 */
public class NotificationEntry{
	public int feedbackType, action, parentType;
	/** unix seconds */
	public int time;
	public int replyID, commentID, numLikes;
	public boolean isLiked;
	/** ppost is the post that holds parent, when parent is a comment */
	public NewsEntry parent, ppost;
	public UserProfile commentUser;
	public CharSequence displayableText;
	/**
	 * users starts out as an empty list rather than null.
	 */
	public List<UserProfile> users=new ArrayList<UserProfile>();
}
