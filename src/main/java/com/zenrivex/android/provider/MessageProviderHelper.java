/*
 * Maps between PushMessage objects and database rows named by MessagesColumns. createContentValues
 * turns a message into a ContentValues keyed by column name, and createMessageFromCursorData does
 * the reverse for one cursor row. The two use the same five columns, so a field added to one side
 * needs adding to the other and to the table ZenrivexDatabase creates.
 */
package com.zenrivex.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.provider.ZenrivexContract.MessagesColumns;

import java.util.HashMap;

public class MessageProviderHelper {

    @SuppressWarnings("unused")
    private final Context mContext;

    public MessageProviderHelper(Context context) {
        mContext = context;
    }

    public boolean save(PushMessage message) {
        return false;
    }

    public HashMap<String, PushMessage> findAllMessage(String[] state) {
        return null;
    }

    public boolean markMessageState(String messageid, String newState) {
        return false;
    }

    public boolean delete(String id) {
        return false;

    }

    /**
     * Puts every PushMessage field under its MessagesColumns name; these keys must match the
     * columns ZenrivexDatabase creates.
     */
    private ContentValues createContentValues(PushMessage message) {
        final ContentValues v = new ContentValues();
        v.put(MessagesColumns.MESSAGE_ID, message.getId());
        v.put(MessagesColumns.MESSAGE_STATE, message.getState());
        v.put(MessagesColumns.MESSAGE_JSON, message.getJsonValue());
        v.put(MessagesColumns.MESSAGE_TIME, message.getTime());
        v.put(MessagesColumns.MESSAGE_TYPE, message.getType());
        return v;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must first move the cursor
     * onto a row. Columns are found by name, so their order in the projection does not matter, but
     * all five must be present.
     */
    private PushMessage createMessageFromCursorData(Cursor data) {
        final String messageid = data.getString(data.getColumnIndex(MessagesColumns.MESSAGE_ID));
        final String state = data.getString(data.getColumnIndex(MessagesColumns.MESSAGE_STATE));
        final String json_value = data.getString(data.getColumnIndex(MessagesColumns.MESSAGE_JSON));
        // Time is read as a long to match the INTEGER column; the other four fields are text.
        final long time = data.getLong(data.getColumnIndex(MessagesColumns.MESSAGE_TIME));
        final String type = data.getString(data.getColumnIndex(MessagesColumns.MESSAGE_TYPE));

        // Always builds a base PushMessage, never a subtype, whatever the type column holds.
        return new PushMessage(messageid, state, json_value, time, type);
    }

}
