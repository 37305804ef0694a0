/*
 * Stand-in for the Umeng analytics SDK, which no registry serves. Analytics is an outside
 * service: the app's calls are accepted and nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void onError(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
