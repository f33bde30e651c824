/*
 * Deletes the messages row with the given mid; the int goes straight into the where clause, with
 * no bound arguments.
 */
package com.syvitix.androidnmw5.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public class DeleteMessageAction extends MessagesAction{
	private int mid;
	public DeleteMessageAction(int id){
		mid=id;
	}
	@Override
	public void apply(SQLiteDatabase db) throws SQLiteException, IOException{
		db.delete("messages", "mid="+mid, null);
	}
}
