package com.zenrivex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.ZenrivexConstants;

/**
 * Base of the app's screens. It keeps the application at hand and closes the screen when the
 * logout broadcast comes, as PreferenceActivity does.
 */
public class BaseFragmentActivity extends SherlockFragmentActivity {

    protected ZenrivexApplication mApp;

    private final BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (ZenrivexApplication) getApplication();
        registerReceiver(mLogoutReceiver, new IntentFilter(ZenrivexConstants.ACTION_LOGOUT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLogoutReceiver);
    }
}
