/*
 * After the device finishes booting, starts PushService if the user is logged in and push is
 * enabled. Unlike AlarmReceiver it never sends stop and ignores every other action.
 */
package com.zenrivex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.service.PushService;
import com.zenrivex.android.util.LogUtils;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = LogUtils.makeLogTag(BootBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LOGV(TAG, "BootBroadcastReceiver: onReceive");
        // Calling equals on the constant means a null action is simply ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if ((((ZenrivexApplication) context.getApplicationContext()).isLogin())
                    && (((ZenrivexApplication) context.getApplicationContext()).isPushServiceEnable())) {
                Intent in = new Intent(context, PushService.class);
                // This is the same start command AlarmReceiver sends, without the connected extra
                // that ConnectivityReceiver adds.
                in.putExtra("command", "start");
                context.startService(in);
            }
        }
    }
}
