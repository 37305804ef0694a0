package com.zenrivex.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivex.android.provider.ZenrivexDatabase;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the DAOs: opens the app database, whose schema ZenrivexDatabase owns, and shares one
 * write lock among all DAOs.
 */
public abstract class DAOHelper extends SQLiteOpenHelper {

	/**
	 * The messages columns MessageDAO reads by position: _id 0, id 1, json_value 2, state 3, time 4, type 5.
	 */
	protected static final String[] MESSAGES_ALL_COLUMS = {
			"_id", "id", "json_value", "state", "time", "type"
	};

	private static final ReentrantLock sWriteLock = new ReentrantLock();

	private final Context mContext;

	public DAOHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		new ZenrivexDatabase(mContext).onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new ZenrivexDatabase(mContext).onUpgrade(db, oldVersion, newVersion);
	}

	protected void beginWriteLock() {
		sWriteLock.lock();
	}

	protected void endWriteLock() {
		if (sWriteLock.isHeldByCurrentThread()) {
			sWriteLock.unlock();
		}
	}

	protected void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
}
