package com.zenrivex.android.util;

import android.util.Log;

/**
 * Log helpers: a tag per class, and verbose lines that are written only in debug.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "zenrivex_";
    /**
     * Android refuses longer tags on older releases.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Controls LOGV, as Tools.DEBUG controls Tools.debugLog.
     */
    static boolean DEBUG = false;

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        if (tag.length() > MAX_LOG_TAG_LENGTH) {
            return tag.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return tag;
    }

    public static void LOGV(final String tag, String message) {
        if (DEBUG) {
            Log.v(tag, message);
        }
    }
}
