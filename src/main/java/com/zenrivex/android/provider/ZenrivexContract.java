package com.zenrivex.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenrivex.android.util.LogUtils;

public class ZenrivexContract {

    public static final String TAG = LogUtils.makeLogTag(ZenrivexContract.class);

    public static final String CONTENT_AUTHORITY = "com.zenrivex.android";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String PATH_MESSAGE = "messages";

    /**
     * Column names shared with ZenrivexDatabase; renaming one changes the table schema.
     */
    interface MessagesColumns {
        String MESSAGE_ID = "id";
        String MESSAGE_STATE = "state";
        String MESSAGE_JSON = "json_value";
        String MESSAGE_TIME = "time";
        String MESSAGE_TYPE = "type";
    }

    /**
     * Through BaseColumns, Messages also exposes _id, the autoincrement key column
     * ZenrivexDatabase creates next to these columns.
     */
    public static class Messages implements MessagesColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGE).build();
        /**
         * Orders rows by the time column, largest value first.
         */
        public static final String DEAFAULT_SORT = MESSAGE_TIME + " desc";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.zenrivex.message";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.zenrivex.message";

        /**
         * Build {@link Uri} for the requested message id.
         */
        public static Uri buildMessageUri(String msgid) {
            // appendPath percent-encodes msgid, so an id containing a slash stays a single
            // segment.
            return CONTENT_URI.buildUpon().appendPath(msgid).build();
        }

        /**
         * Read the message id from the {@link Uri}.
         */
        public static String getMessageId(Uri messageUri) {
            return messageUri.getPathSegments().get(1);
        }

    }

}
