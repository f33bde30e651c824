/*
 * Turns one message into a row of the messages table and writes it, replacing any row it conflicts
 * with. Attachments and forwarded messages are packed into byte blobs, each led by a one-byte
 * count, and three boolean states are folded into one integer.
 */
package com.syvitix.androidnmw5.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.syvitix.androidnmw5.Attachment;
import com.syvitix.androidnmw5.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;

public class AddMessageAction extends MessagesAction{
	private Message m;
	public AddMessageAction(Message message){
		m=message;
	}
	@Override
	public void apply(SQLiteDatabase db) throws SQLiteException, IOException{
		ContentValues cv=new ContentValues();
		cv.put("mid", m.id);
		cv.put("peer", m.peer);
		cv.put("sender", m.sender);
		cv.put("text", m.text);
		cv.put("time", m.time);

		DataOutputStream astream;
		// A null or empty list leaves the column out of the values, so the inserted row holds that
		// column's default.
		if(m.attachments!=null && m.attachments.size()>0){
			ByteArrayOutputStream bas=new ByteArrayOutputStream();
			// Only the low 8 bits of the count of non-null items are written, as one byte ahead of
			// the serialized items.
			bas.write(m.attachments.size()-Collections.frequency(m.attachments, null));
			astream=new DataOutputStream(bas);
			for(Attachment att:m.attachments){
				if(att==null) continue;
				att.serialize(astream);
			}
			cv.put("attachments", bas.toByteArray());
		}
		if(m.fwdMessages!=null && m.fwdMessages.size()>0){
			ByteArrayOutputStream bas=new ByteArrayOutputStream();
			// As with attachments, write(int) keeps only the low 8 bits of the list size in this
			// leading byte.
			bas.write(m.fwdMessages.size());
			astream=new DataOutputStream(bas);
			for(Message.FwdMessage fm:m.fwdMessages){
				fm.serialize(astream);
			}
			cv.put("fwd", bas.toByteArray());
		}
		// Bit 1 marks unread, bit 2 a failed send and bit 4 a service message, so an unread
		// service message stores 1|4=5.
		int flags=0;
		if(!m.readState)
			flags|=1;
		if(m.sendFailed)
			flags|=2;
		if(m.isServiceMessage)
			flags|=4;
		cv.put("flags", flags);

		db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
