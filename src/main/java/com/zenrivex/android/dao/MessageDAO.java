package com.zenrivex.android.dao;

import static com.zenrivex.android.util.LogUtils.LOGV;
import static com.zenrivex.android.util.LogUtils.makeLogTag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UI messages data access class.
 */
public class MessageDAO extends DAOHelper {

	private static final String TAG = makeLogTag(MessageDAO.class);

    private final Context mCon;

	public MessageDAO(Context con) {
		// Opens the shared database file under the schema version from DatabaseConstants, with no
		// cursor factory.
		super(con, DatabaseConstants.DATABASE_NAME, null, DatabaseConstants.DATABASE_VERSION);


        // Used only to format the message time in the creation log line.
        this.mCon = con;
    }

	/**
	 * Save/insert the message.
	 *
	 * @return true if the message was inserted, false otherwise.
	 */
	public boolean save(PushMessage msg) {
		// An insert failure comes back as false rather than an exception; see createNewMessage.
		SQLiteDatabase db = getWritableDatabase();
		return createNewMessage(db, msg);
	}
	
    /**
     * Get all messages, optionally filtered by state.
     * @return all matching messages keyed by id
     */
    public HashMap<String, PushMessage> findAllMessage(String[] selectarg) {
        // Keyed by id, so rows sharing an id collapse to the last one read.
        HashMap<String, PushMessage> ret = new HashMap<String, PushMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // A null selectarg returns every row. Otherwise its single value is matched against
            // state.
            if(selectarg != null){
                cursor = db.query("messages", MESSAGES_ALL_COLUMS, "state=?", selectarg, null,
                        null, null);
            }else{
                cursor = db.query("messages", MESSAGES_ALL_COLUMS, null, null, null,
                    null, null);
            }
            while (cursor.moveToNext()) {
                PushMessage msg = createMessageFromCursorData(cursor);
                ret.put(msg.getId(), msg);
            }
        } finally {
            closeCursor(cursor);
        }
        return ret;
    }

    /**
     * Find a list of messages based on its type.
     * 
     * @param type msg type
     * @return a list of messages that has the given type.
     */
    public ArrayList<PushMessage> findMessagesByType(String type, String readstate) {
        ArrayList<PushMessage> tmp = new ArrayList<PushMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            if(readstate != null){
                // Both type and state must match. Results are ordered newest first by time.
                cursor = db.query("messages", MESSAGES_ALL_COLUMS, "type=? and state=?", new String[] {String.valueOf(type), readstate}, null, null, "time desc");
            }else{
                cursor = db.query("messages", MESSAGES_ALL_COLUMS, "type=?", new String[] {String.valueOf(type)}, null, null, "time desc");
            }
            while (cursor.moveToNext()) {
                tmp.add(createMessageFromCursorData(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }
    
    /**
     * Set the state of the message with the given id.
     */
    public boolean markMessageState(String messageid, String newState) {
        try {
            // The lock is taken inside the try and released in finally, so it is freed even when
            // the update throws.
            beginWriteLock();
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("state", newState);
            db.update("messages", values, "id=?", new String[] {String.valueOf(messageid)});
            LOGV(TAG, "Mark Message id " + newState);
            // Returns true even when no row has this id, because the affected-row count is not
            // checked.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            endWriteLock();
        }
    }
    
    /**
     * Delete the message with the fiven messageid.
     * 
     * @param messageid the given messageid
     * @return true if the action succeeded, false otherwise.
     */
    public boolean delete(String messageid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("messages", "id=?", new String[] {String.valueOf(messageid)});
        LOGV(TAG, "Delete Message id");
        // True whether or not a row matched the id.
        return true;
    }

    /**
     * Delete all...nuke it all!
     */
    public boolean deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("messages", null, null);
        return true;
    }
    
    /**
     * Add a new record into the messages table.
     * 
     * @return true if everything was sucessful;
     */
    private boolean createNewMessage(SQLiteDatabase db, PushMessage messge) {

        LOGV(TAG, "Creating new meeting for " + messge.getJsonValue() + " with a date/time of '"
                + TimeUtil.getTimeStr(mCon, messge.getTime()) + "'");
        ContentValues values = createContentValues(messge);
        try {
            // insertOrThrow raises SQLException on failure, and the catch below turns that into
            // false.
            db.insertOrThrow("messages", null, values);
            LOGV(TAG, "Create Message id");
            return true;
        } catch (SQLException e) {
            LOGV(TAG, "SQLException when createNewMessage: " + e.getMessage());
            return false;
        }
    }

    /**
     * Create the database values of a message.
     * 
     * @return a ContentValues presentation of the message
     */
    private ContentValues createContentValues(PushMessage message) {
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("state", message.getState());
        values.put("json_value", message.getJsonValue());
        values.put("time", message.getTime());
        values.put("type", message.getType());
        return values;
    }
    
    /**
     * Creat a message from cursor.
     * @param cursor query values.
     * @return the PushMessage
     */
    private PushMessage createMessageFromCursorData(Cursor cursor) {
        // These reads are positional, so the indexes must follow the column order of
        // MESSAGES_ALL_COLUMS: id 1, json_value 2, state 3, time 4, type 5. json_value and state
        // are in the opposite order to createContentValues.
        String messageId = cursor.getString(1);
        String state = cursor.getString(3);
        String jsonvalue = cursor.getString(2);
        long time = cursor.getLong(4);
        String type = cursor.getString(5);
        return new PushMessage(messageId, state, jsonvalue, time, type);
    }
}
