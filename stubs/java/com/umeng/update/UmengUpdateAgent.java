/*
 * Stand-in for the Umeng update SDK, which no registry serves. There is no update server here, so
 * update() answers from what it can know: with wifi-only set and no wifi it answers 2 (no wifi),
 * otherwise 1 (no newer version known). It never announces an update.
 */
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UmengUpdateAgent {

    private static boolean sUpdateOnlyWifi = true;
    private static UmengUpdateListener sListener;

    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
        sUpdateOnlyWifi = updateOnlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        int status = (sUpdateOnlyWifi && (wifi == null || !wifi.isConnected())) ? 2 : 1;
        if (sListener != null) {
            sListener.onUpdateReturned(status, null);
        }
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
