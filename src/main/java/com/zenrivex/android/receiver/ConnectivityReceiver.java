/*
 * Reacts to connectivity broadcasts by recording the current state in ZenrivexApplication and,
 * when the user is logged in with push enabled, telling PushService to start on connect or stop on
 * disconnect. Each command also carries a connected extra holding the same boolean. If the login
 * or push check fails, no command is sent at all, whatever the network state.
 */
package com.zenrivex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.service.PushService;
import com.zenrivex.android.util.LogUtils;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.makeLogTag(ConnectivityReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, which the next line treats as disconnected.
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still connecting, so start can be
        // sent before traffic can flow.
        boolean isConnect = (info != null) ? info.isConnectedOrConnecting() : false;

        // The connected flag is stored before the login and push check, so the application's view
        // stays current even when the service is left alone.
        LogUtils.LOGV(TAG, "Connectivity change to " + isConnect);
        ((ZenrivexApplication) context.getApplicationContext()).setConnected(isConnect);

        if ((((ZenrivexApplication) context.getApplicationContext()).isLogin())
                && (((ZenrivexApplication) context.getApplicationContext()).isPushServiceEnable())) {
            if (isConnect) {
                Intent in = new Intent(context, PushService.class);
                in.putExtra("command", "start");
                in.putExtra("connected", true);
                context.startService(in);
            } else {
                Intent in = new Intent(context, PushService.class);
                in.putExtra("command", "stop");
                in.putExtra("connected", false);
                context.startService(in);
            }
        }

    }
}
