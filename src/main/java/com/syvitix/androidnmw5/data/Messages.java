/*
 * Caches messages in an SQLite table and peer profiles in a map. Writes go through apply, which
 * runs MessagesActions in one transaction on a single worker thread and then broadcasts
 * MESSAGES_CHANGED, while getDialogs and getHistory query the table on the calling thread. update
 * fetches what follows the highest stored mid, stores the peers it names and queues the messages
 * as AddMessageActions. read turns a row back into a Message, decoding the flag bits and the
 * attachment and forwarded-message blobs.
 */
package com.syvitix.androidnmw5.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.syvitix.androidnmw5.Attachment;
import com.syvitix.androidnmw5.Chat;
import com.syvitix.androidnmw5.ChatUser;
import com.syvitix.androidnmw5.DialogEntry;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Message;
import com.syvitix.androidnmw5.PhotoAttachment;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.MessagesGetFull;
import com.syvitix.androidnmw5.cache.AddMessageAction;
import com.syvitix.androidnmw5.cache.MessagesAction;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message cache: table "messages" in the app's database, written by MessagesActions on one
 * worker thread, and the names and photos of the peers that the dialogs list shows. Each change
 * ends with a MESSAGES_CHANGED broadcast.
 */
public class Messages{
	public static final String ACTION_CHANGED="com.syvitix.androidnmw5.MESSAGES_CHANGED";
	private static SQLiteDatabase db;
	/**
	 * A single thread, so actions run one after another in the order apply was called.
	 */
	private static final ExecutorService writer=Executors.newSingleThreadExecutor();
	/** Users and chats (2000000000+chat id) by peer id, as last loaded. */
	private static final HashMap<Integer, UserProfile> peers=new HashMap<Integer, UserProfile>();

	private static Context dbContext;

	/** The database of the current application context, opened and set up on first use. */
	private static synchronized SQLiteDatabase getDB(){
		// Reopened when the application context changed as well as when closed, so the database
		// belongs to the current context; synchronized because the worker and the readers both
		// call it.
		if(db==null || !db.isOpen() || dbContext!=VKApplication.context){
			if(db!=null && db.isOpen())
				db.close();
			dbContext=VKApplication.context;
			db=VKApplication.context.openOrCreateDatabase("messages.db", 0, null);
			// Runs on every open; IF NOT EXISTS makes it do nothing once the table is there.
			db.execSQL("CREATE TABLE IF NOT EXISTS messages (mid INTEGER PRIMARY KEY, peer INTEGER, sender INTEGER, text TEXT, time INTEGER, attachments BLOB, fwd BLOB, flags INTEGER)");
		}
		return db;
	}

	/**
	 * Applies the actions in one transaction on the worker thread, then broadcasts
	 * MESSAGES_CHANGED.
	 */
	public static void apply(final MessagesAction... actions){
		writer.execute(new Runnable(){
			public void run(){
				SQLiteDatabase d=getDB();
				d.beginTransaction();
				try{
					for(MessagesAction a:actions)
						a.apply(d);
					d.setTransactionSuccessful();
				}catch(Exception x){
					Log.w("vk", x);
				}finally{
					d.endTransaction();
				}
				VKApplication.context.sendBroadcast(new Intent(ACTION_CHANGED), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
			}
		});
	}

	public static void addPeer(UserProfile p){
		synchronized(peers){
			peers.put(p.uid, p);
		}
	}

	public static UserProfile getPeer(int id){
		synchronized(peers){
			return peers.get(id);
		}
	}

	/**
	 * Brings the cache up to date with MessagesGetFull, from the highest cached message id; the
	 * messages, users and chats it gives are stored.
	 */
	public static void update(){
		int max=0;
		// Runs on the calling thread, not on the writer, so it can miss actions still queued
		// there.
		Cursor c=getDB().rawQuery("SELECT max(mid) FROM messages", null);
		if(c.moveToFirst())
			max=c.getInt(0);
		c.close();
		new MessagesGetFull(max).setCallback(new MessagesGetFull.Callback(){
			public void success(ArrayList<Message> msgs, ArrayList<UserProfile> users, ArrayList<Chat> chats){
				for(UserProfile p:users)
					addPeer(p);
				for(Chat ch:chats){
					UserProfile p=new UserProfile();
					// Chats share the peer map with users under ids offset by 2000000000, e.g.
					// chat 15 becomes peer 2000000015.
					p.uid=2000000000+ch.id;
					p.fullName=ch.title;
					addPeer(p);
				}
				MessagesAction[] actions=new MessagesAction[msgs.size()];
				for(int i=0;i<actions.length;i++)
					actions[i]=new AddMessageAction(msgs.get(i));
				apply(actions);
			}
			public void fail(int ecode, String emsg){
				// A failure still broadcasts, so screens waiting on the update stop waiting.
				VKApplication.context.sendBroadcast(new Intent(ACTION_CHANGED), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
			}
		}).exec();
	}

	/**
	 * The latest message of each conversation with its peer, newest first. A peer not loaded yet
	 * gets a profile with its id only.
	 */
	public static ArrayList<DialogEntry> getDialogs(){
		ArrayList<DialogEntry> result=new ArrayList<DialogEntry>();
		// The subquery takes the highest mid of each peer as that conversation's latest message;
		// the rows are then ordered by time, with mid breaking ties.
		Cursor c=getDB().rawQuery("SELECT * FROM messages WHERE mid IN (SELECT max(mid) FROM messages GROUP BY peer) ORDER BY time DESC, mid DESC", null);
		while(c.moveToNext()){
			DialogEntry e=new DialogEntry();
			e.lastMessage=read(c);
			e.profile=getPeer(e.lastMessage.peer);
			if(e.profile==null){
				e.profile=new UserProfile();
				e.profile.uid=e.lastMessage.peer;
				e.profile.fullName="";
			}
			result.add(e);
		}
		c.close();
		return result;
	}

	/**
	 * count messages of the conversation with peer, skipping the offset newest, oldest first.
	 */
	public static ArrayList<Message> getHistory(int peer, int offset, int count){
		ArrayList<Message> result=new ArrayList<Message>();
		Cursor c=getDB().rawQuery("SELECT * FROM messages WHERE peer=? ORDER BY time DESC, mid DESC LIMIT ? OFFSET ?", new String[]{peer+"", count+"", offset+""});
		// The query gives newest first and inserting each row at index 0 reverses that: offset 0
		// and count 3 over mids 1 to 5 return 3, 4, 5.
		while(c.moveToNext())
			result.add(0, read(c));
		c.close();
		return result;
	}

	/** A message with no fields set, to be filled by the caller. */
	public static Message blank(){
		try{
			// A Message built from an empty JSON object; the JSONException it declares becomes an
			// unchecked exception.
			return new Message(new JSONObject());
		}catch(JSONException x){
			throw new IllegalStateException(x);
		}
	}

	private static Message read(Cursor c){
		Message m=blank();
		m.id=c.getInt(c.getColumnIndex("mid"));
		m.peer=c.getInt(c.getColumnIndex("peer"));
		m.sender=c.getInt(c.getColumnIndex("sender"));
		m.text=c.getString(c.getColumnIndex("text"));
		if(m.text==null)
			m.text="";
		m.time=c.getInt(c.getColumnIndex("time"));
		int flags=c.getInt(c.getColumnIndex("flags"));
		// Flag bits: 1 clear means read, 2 means sending failed, 4 marks a service message; e.g.
		// flags 3 is unread and failed.
		m.readState=(flags&1)==0;
		m.sendFailed=(flags&2)!=0;
		m.isServiceMessage=(flags&4)!=0;
		// Outgoing is not stored but derived from the sender being the signed-in user.
		m.out=m.sender==Global.uid;
		m.displayableText=Global.unwrapMentions(m.text);
		try{
			byte[] b=c.getBlob(c.getColumnIndex("attachments"));
			if(b!=null){
				DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
				// The blob's first byte is the item count; read() gives -1 on an empty blob, so
				// the loop then reads nothing.
				for(int n=in.read();n>0;n--)
					m.attachments.add(Attachment.deserialize(in));
			}
			b=c.getBlob(c.getColumnIndex("fwd"));
			if(b!=null){
				DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
				for(int n=in.read();n>0;n--)
					m.fwdMessages.add(Message.FwdMessage.deserialize(in));
			}
		}catch(IOException x){
			Log.w("vk", x);
		}
		return m;
	}

	private static void updateMessage(final int mid, final PhotoAttachment att, final int flags){
		apply(new MessagesAction(){
			public void apply(SQLiteDatabase d) throws SQLiteException, IOException{
				Cursor c=d.rawQuery("SELECT * FROM messages WHERE mid=?", new String[]{mid+""});
				// Read inside the action, so the row is fetched on the worker after the actions
				// queued before it.
				Message m=c.moveToFirst() ? read(c) : null;
				c.close();
				if(m==null)
					return;
				if(att!=null)
					m.attachments.add(att);
				// flags sets only sendFailed here, from bit 2: uploadDone passes 0 and clears it,
				// uploadFailed passes 2 and sets it.
				m.sendFailed=(flags&2)!=0;
				// The changed message is written back with an AddMessageAction inside the same
				// transaction.
				new AddMessageAction(m).apply(d);
			}
		});
	}

	/**
	 * UploaderService's photo for the pending message localId is uploaded: it joins the cached
	 * message.
	 */
	public static void uploadDone(int localId, PhotoAttachment photo){
		updateMessage(localId, photo, 0);
	}

	/**
	 * UploaderService's photo for the pending message localId failed: the cached message is
	 * marked as not sent.
	 */
	public static void uploadFailed(int localId){
		updateMessage(localId, null, 2);
	}

	/**
	 * Builds the photo spec of a group chat from its members, in the form GetMessageInfo uses:
	 * "M" followed by "|" and the photo URL of each of the first four members that have one, e.g.
	 * "M|a|b" for two. It stays "M" for a chat without such members.
	 */
	public static String createChatPhoto(ArrayList<ChatUser> users){
		String photo="M";
		int n=0;
		for(ChatUser cu:users){
			// Members without a photo don't count towards the four: with six members of whom the
			// second has none, the 1st, 3rd, 4th and 5th are taken.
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
