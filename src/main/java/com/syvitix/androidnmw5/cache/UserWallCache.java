/*
 * Keeps the user's wall posts in a PostsFile; add and remove each reread the file, change the list
 * and write it back under the class lock.
 */
package com.syvitix.androidnmw5.cache;

import android.content.Context;

import com.syvitix.androidnmw5.NewsEntry;

/**
 * The posts of the user's own wall, kept in the app's files. Any thread may call it.
 */
public class UserWallCache {
	private static final PostsFile file = new PostsFile("user_wall");

	/** Adds a post in its place by time, newest first. */
	public static synchronized void add(NewsEntry e, Context ctx) {
		file.read(ctx).insertByTime(e);
		file.write(ctx);
	}

	/** Removes the user's post of that id. */
	public static synchronized void remove(int postID, Context ctx) {
		// Owner 0 matches any owner, so the post id alone decides.
		if (file.read(ctx).remove(0, postID)) {
			file.write(ctx);
		}
	}
}
