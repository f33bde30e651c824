/*
 * Holds static feed state shared by the whole process: the shown and preloaded news lists, two int
 * positions, and the intent action strings used to broadcast changes to posts and to the user
 * photo.
 */
package com.syvitix.androidnmw5.data;

import com.syvitix.androidnmw5.NewsEntry;

import java.util.ArrayList;

public class Posts{
	public static ArrayList<NewsEntry> feed=new ArrayList<NewsEntry>();
	public static ArrayList<NewsEntry> preloadedFeed=new ArrayList<NewsEntry>();
	public static int feedItem;
	public static int feedItemOffset;
	
	public static final String ACTION_NEW_POST_BROADCAST="com.syvitix.androidnmw5.NEW_POST_ADDED";
	public static final String ACTION_POST_DELETED_BROADCAST="com.syvitix.androidnmw5.POST_DELETED";
	public static final String ACTION_POST_REPLACED_BROADCAST="com.syvitix.androidnmw5.POST_REPLACED";
	public static final String ACTION_POST_UPDATED_BROADCAST="com.syvitix.androidnmw5.POST_UPDATED";
	public static final String ACTION_USER_PHOTO_CHANGED="com.syvitix.androidnmw5.USER_PHOTO_CHANGED";
}
