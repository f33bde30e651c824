/*
 * Stores a list of posts as a version int, the update time, a count and then each post. read loads
 * the whole file into the object's fields, the caller changes entries in memory with insertByTime
 * or remove, and write saves them, so the fields mean something only between a read and the next
 * write. count reads just the head, for callers that only need to know whether there is anything.
 * Strings and attachments carry length prefixes so fields of any size read back in order.
 */
package com.syvitix.androidnmw5.cache;

import android.content.Context;

import com.syvitix.androidnmw5.Attachment;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of posts kept in a file of the app's own storage, with the time it was last replaced.
 * The caches call it under their own lock; a write goes to a new file that then takes the old
 * one's place, so a reader never sees half a list.
 */
class PostsFile {
	/**
	 * Written first; a file with any other value reads as empty and counts 0.
	 */
	private static final int VERSION = 1;

	private final String name;
	/** unix seconds of the last replace; 0 when there is no list. */
	int updateTime;
	ArrayList<NewsEntry> entries = new ArrayList<NewsEntry>();

	PostsFile(String name) {
		this.name = name;
	}

	private File file(Context ctx) {
		return new File(ctx.getFilesDir(), name);
	}

	/** Reads the file; a missing or unreadable one gives an empty list. */
	PostsFile read(Context ctx) {
		// Reset before opening so that a missing, foreign-version or broken file leaves the object
		// empty instead of holding the previous call's list.
		updateTime = 0;
		entries = new ArrayList<NewsEntry>();
		File f = file(ctx);
		if (!f.exists()) {
			return this;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			if (in.readInt() != VERSION) {
				return this;
			}
			int time = in.readInt();
			int n = in.readInt();
			// Filled locally and assigned only after every entry is read, so an IOException
			// mid-file leaves entries empty and updateTime 0 rather than half the posts.
			ArrayList<NewsEntry> list = new ArrayList<NewsEntry>();
			for (int i = 0; i < n; i++) {
				list.add(readEntry(in));
			}
			updateTime = time;
			entries = list;
		} catch (IOException x) {
			Log.w("vk", x);
		}
		return this;
	}

	/** The number of posts, reading only the file's head. */
	int count(Context ctx) {
		File f = file(ctx);
		if (!f.exists()) {
			return 0;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			if (in.readInt() != VERSION) {
				return 0;
			}
			// Skips the update time; the third int is the count that write puts there.
			in.readInt();
			return in.readInt();
		} catch (IOException x) {
			return 0;
		}
	}

	void write(Context ctx) {
		File f = file(ctx);
		// The list goes to the name plus ".new" first, e.g. "newsfeed.new", which is renamed over
		// the real file only once complete.
		File tmp = new File(f.getPath() + ".new");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeInt(VERSION);
			out.writeInt(updateTime);
			out.writeInt(entries.size());
			for (NewsEntry e : entries) {
				writeEntry(out, e);
			}
		} catch (IOException x) {
			Log.w("vk", x);
			// On a failed write the partial temp file is removed and the old file stays as it was.
			tmp.delete();
			return;
		}
		if (!tmp.renameTo(f)) {
			tmp.delete();
		}
	}

	/** Puts the entry before the first older one, so a list newest first stays so. */
	void insertByTime(NewsEntry e) {
		int i = 0;
		// Strict greater-than, so a post puts itself before existing ones of the same time: times
		// [30, 20, 10] with a new 20 stop at i=1, giving [30, new 20, 20, 10].
		while (i < entries.size() && entries.get(i).time_l > e.time_l) {
			i++;
		}
		entries.add(i, e);
	}

	/** Removes the entries of that owner (0: any) and post id; true if there were any. */
	boolean remove(int ownerID, int postID) {
		boolean removed = false;
		// Walking backward keeps the indexes still to visit valid after remove(i), so every
		// matching entry, duplicates included, goes.
		for (int i = entries.size() - 1; i >= 0; i--) {
			NewsEntry e = entries.get(i);
			if ((ownerID == 0 || e.ownerID == ownerID) && e.postID == postID) {
				entries.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	static int now() {
		// Cut to int seconds to match the four-byte time field in the file.
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static void writeEntry(DataOutputStream out, NewsEntry e) throws IOException {
		// The order of these fields must match readEntry exactly; a field added here needs adding
		// at the same place there.
		for (int v : new int[]{e.type, e.ownerID, e.postID, e.userID, e.numComments, e.numLikes, e.numRetweets, e.time_l, e.flags,
				e.retweetUID, e.retweetOrigId, e.retweetOrigTime, e.lastCommentTime}) {
			out.writeInt(v);
		}
		for (CharSequence s : new CharSequence[]{e.time, e.text, e.userName, e.userPhotoURL, e.displayablePreviewText, e.displayableRetweetText,
				e.retweetText, e.retweetUserName, e.retweetUserPhoto, e.lastComment, e.lastCommentUserName, e.lastCommentUserPhoto}) {
			writeString(out, s);
		}
		// Each attachment as its own block, so one that can't be read back is skipped alone.
		List<Attachment> atts = e.attachments;
		out.writeInt(atts.size());
		for (Attachment a : atts) {
			// A null attachment is written as a zero-length block.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (a != null) {
				a.serialize(new DataOutputStream(buf));
			}
			// The length prefix lets readEntry get past this block even when
			// Attachment.deserialize fails on it.
			out.writeInt(buf.size());
			buf.writeTo(out);
		}
	}

	private static NewsEntry readEntry(DataInputStream in) throws IOException {
		NewsEntry e = new NewsEntry();
		e.type = in.readInt();
		e.ownerID = in.readInt();
		e.postID = in.readInt();
		e.userID = in.readInt();
		e.numComments = in.readInt();
		e.numLikes = in.readInt();
		e.numRetweets = in.readInt();
		e.time_l = in.readInt();
		e.flags = in.readInt();
		e.retweetUID = in.readInt();
		e.retweetOrigId = in.readInt();
		e.retweetOrigTime = in.readInt();
		e.lastCommentTime = in.readInt();
		e.time = readString(in);
		e.text = readString(in);
		e.userName = readString(in);
		e.userPhotoURL = readString(in);
		e.displayablePreviewText = readString(in);
		e.displayableRetweetText = readString(in);
		e.retweetText = readString(in);
		e.retweetUserName = readString(in);
		e.retweetUserPhoto = readString(in);
		e.lastComment = readString(in);
		e.lastCommentUserName = readString(in);
		e.lastCommentUserPhoto = readString(in);
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// The whole block is read first, so the main stream stays aligned whatever deserialize
			// consumes or throws.
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			try {
				e.attachments.add(Attachment.deserialize(new DataInputStream(new ByteArrayInputStream(b))));
			} catch (IOException x) {
				Log.w("vk", x);
			}
		}
		return e;
	}

	/** Length-prefixed UTF-8, -1 for null; writeUTF would fail on texts over 64 KB. */
	static void writeString(DataOutputStream out, CharSequence s) throws IOException {
		if (s == null) {
			// -1 marks null, so readString returns null again, while an empty string is written
			// with length 0 and comes back empty.
			out.writeInt(-1);
			return;
		}
		byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	static String readString(DataInputStream in) throws IOException {
		int n = in.readInt();
		// Any negative length reads as null.
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
