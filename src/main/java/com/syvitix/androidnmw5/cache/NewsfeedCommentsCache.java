/*
 * Keeps the first page of commented posts in a PostsFile of its own, named apart from the feed's.
 * Each synchronized method rereads the file before answering, and replace copies the list, stamps
 * the current time and writes it.
 */
package com.syvitix.androidnmw5.cache;

import android.content.Context;

import com.syvitix.androidnmw5.NewsEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The first page of the posts the user has commented on, kept in the app's files. Any thread
 * may call it.
 */
public class NewsfeedCommentsCache {
	private static final PostsFile file = new PostsFile("newsfeed_comments");

	public static synchronized ArrayList<NewsEntry> get(Context ctx) {
		return file.read(ctx).entries;
	}

	public static synchronized boolean hasEntries(Context ctx) {
		return file.count(ctx) > 0;
	}

	/** When the page was last replaced, in unix seconds; 0 if never. */
	public static synchronized int getUpdateTime(Context ctx) {
		return file.read(ctx).updateTime;
	}

	public static synchronized void replace(List<NewsEntry> entries, Context ctx) {
		// Copying keeps later changes by the caller out of what is stored.
		file.entries = new ArrayList<NewsEntry>(entries);
		file.updateTime = PostsFile.now();
		file.write(ctx);
	}
}
