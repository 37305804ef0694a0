/*
 * SQLiteOpenHelper that owns the zenrivex.db file and its single messages table. The platform
 * calls onCreate when the database is first created and onUpgrade when the stored version is lower
 * than DATABASE_VERSION. The table has an autoincrement _id plus one column for each
 * MessagesColumns name, so it matches what MessageProviderHelper reads and writes.
 */
package com.zenrivex.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivex.android.provider.ZenrivexContract.MessagesColumns;
import com.zenrivex.android.util.LogUtils;

public class ZenrivexDatabase extends SQLiteOpenHelper {

    /**
     * Current database version
     */
    public static final int DATABASE_VERSION = 2;
    /**
     * Database filename
     */
    public static final String DATABASE_NAME = "zenrivex.db";

    private static final String TAG = LogUtils.makeLogTag(ZenrivexDatabase.class);

    interface Tables {
        String MESSAGES = "messages";
    }

    /**
     * Create the database
     * 
     * @param context
     */
    public ZenrivexDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Create the tables in database
     * 
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.LOGV(TAG, "Database onCreate");
        // Every message column is NOT NULL, so inserting a row where any string field of the
        // message is null fails.
        db.execSQL("CREATE TABLE " + Tables.MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MessagesColumns.MESSAGE_ID + " TEXT NOT NULL, "
                + MessagesColumns.MESSAGE_JSON + " TEXT NOT NULL, "
                + MessagesColumns.MESSAGE_STATE + " TEXT NOT NULL, "
                + MessagesColumns.MESSAGE_TYPE + " TEXT NOT NULL, "
                + MessagesColumns.MESSAGE_TIME + " INTEGER NOT NULL"
                + ");");
    }

    /**
     * Do the upgrade
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database has its messages table and all its rows dropped before onCreate
        // rebuilds it, because CREATE TABLE fails while a table of that name exists.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGES);
        }
        onCreate(db);
    }

}
