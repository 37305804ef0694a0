/*
 * Turns an alarm broadcast into a start or stop command for PushService. Start is sent only when
 * the action matches and the application reports both a logged-in user and push enabled; every
 * other case sends stop.
 */
package com.zenrivex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.service.PushService;
import com.zenrivex.android.util.LogUtils;

public class AlarmReceiver extends BroadcastReceiver {

    private final String TAG = LogUtils.makeLogTag(AlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LOGV(TAG, "AlarmReceiver: onReceive");
        // The action is checked first, so an intent with any other action also falls to the stop
        // branch. getAction() must be non-null here, or equals throws.
        if (intent.getAction().equals("com.zenrivex.android.action.alerm")
                && (((ZenrivexApplication) context.getApplicationContext()).isLogin())
                && (((ZenrivexApplication) context.getApplicationContext()).isPushServiceEnable())) {
            Intent in = new Intent(context, PushService.class);
            in.putExtra("command", "start");
            context.startService(in);
        } else {
            Intent in = new Intent(context, PushService.class);
            in.putExtra("command", "stop");
            context.startService(in);
        }
    }
}
