/*
 * Base type for a change to the messages cache, which a subclass carries out on the given database
 * in apply.
 */
package com.syvitix.androidnmw5.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public abstract class MessagesAction {
	public abstract void apply(SQLiteDatabase db) throws SQLiteException, IOException;
}
