/*
 * Keeps the news feed's first page in one PostsFile and the feed lists in a separate small file of
 * ids and titles. Every public method is synchronized on the class, so a read-change-write such as
 * add runs read, change and write with no other call in between. The PostsFile object is shared
 * state: each call refills it from disk before use, so its fields hold only what the last call
 * left.
 */
package com.syvitix.androidnmw5.cache;

import android.content.Context;

import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.NewsfeedList;
import com.syvitix.androidnmw5.VKApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The news feed's first page and the user's feed lists, kept in the app's files so the next
 * start shows them at once. Any thread may call it.
 */
public class NewsfeedCache {
	/**
	 * One instance serves every call, and each read overwrites its fields, so only the class lock
	 * keeps two calls from mixing their lists.
	 */
	private static final PostsFile feed = new PostsFile("newsfeed");
	private static final String LISTS = "newsfeed_lists";

	public static synchronized ArrayList<NewsEntry> get(Context ctx) {
		return feed.read(ctx).entries;
	}

	public static synchronized boolean hasEntries(Context ctx) {
		return feed.count(ctx) > 0;
	}

	/** When the page was last replaced, in unix seconds; 0 if never. */
	public static synchronized int getUpdateTime(Context ctx) {
		return feed.read(ctx).updateTime;
	}

	/** Keeps this page instead of the one before. */
	public static synchronized void replace(List<NewsEntry> entries, Context ctx) {
		// Copied so that later changes to the caller's list don't reach the cache; the current
		// time is stamped before the write, so it is saved with the page.
		feed.entries = new ArrayList<NewsEntry>(entries);
		feed.updateTime = PostsFile.now();
		feed.write(ctx);
	}

	/** Adds a post in its place by time, newest first. */
	public static synchronized void add(NewsEntry e, Context ctx) {
		// Reads first so the insert goes into the list from the file, not into whatever an earlier
		// call left in memory.
		feed.read(ctx).insertByTime(e);
		feed.write(ctx);
	}

	public static synchronized void remove(int ownerID, int postID, Context ctx) {
		// Writes only when something was removed, so removing an unknown post leaves the file
		// untouched.
		if (feed.read(ctx).remove(ownerID, postID)) {
			feed.write(ctx);
		}
	}

	/** The feed lists last set, in their order. */
	public static synchronized ArrayList<NewsfeedList> getLists() {
		ArrayList<NewsfeedList> lists = new ArrayList<NewsfeedList>();
		// Uses VKApplication.context rather than a passed Context, so these two methods need that
		// field set.
		File f = new File(VKApplication.context.getFilesDir(), LISTS);
		if (!f.exists()) {
			return lists;
		}
		// Format is an int count, then for each list its id and a PostsFile string; a short or
		// broken file ends in the catch, where clear makes the result empty rather than partial.
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				lists.add(new NewsfeedList(in.readInt(), PostsFile.readString(in)));
			}
		} catch (IOException x) {
			Log.w("vk", x);
			lists.clear();
		}
		return lists;
	}

	public static synchronized void setLists(ArrayList<NewsfeedList> lists) {
		File f = new File(VKApplication.context.getFilesDir(), LISTS);
		// The file is overwritten in place; getLists reads a truncated one as an empty list.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			out.writeInt(lists.size());
			for (NewsfeedList l : lists) {
				out.writeInt(l.id);
				PostsFile.writeString(out, l.title);
			}
		} catch (IOException x) {
			Log.w("vk", x);
		}
	}
}
