/*
 * Holds process-wide login, user and launch state for the app, and mirrors it in the default
 * SharedPreferences so that it survives restarts. onCreate registers a receiver for login and
 * logout broadcasts, loads the saved flags, builds the HTTP client and checks the network once.
 * When the saved login flag is set, it then restores the user and the session cookie into that
 * client. Most getters return cached fields, but isEmailVerified and isPushServiceEnable reread
 * preferences. The flag setters commit to preferences before updating their field, except
 * setConnected, which changes memory only.
 */
package com.zenrivex.android;

import static com.zenrivex.android.ZenrivexConstants.COOKIE_GOTSESSION;
import static com.zenrivex.android.ZenrivexConstants.FIRST_LAUNCH_APP;
import static com.zenrivex.android.ZenrivexConstants.FIRST_LAUNCH_HOME;
import static com.zenrivex.android.ZenrivexConstants.FIRST_LAUNCH_SUB;
import static com.zenrivex.android.ZenrivexConstants.IS_EMAIL_VERIFIED;
import static com.zenrivex.android.ZenrivexConstants.NOLONGER_NOTIFY_PUSH;
import static com.zenrivex.android.ZenrivexConstants.PUSHSERVICE_ENABLE;
import static com.zenrivex.android.util.LogUtils.LOGV;
import static com.zenrivex.android.util.LogUtils.makeLogTag;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zenrivex.android.model.User;

public class ZenrivexApplication extends Application {

    private static final String TAG = makeLogTag(ZenrivexApplication.class);
    private ZenrivexHttpApi mHttpApi;
    private User mCurrentUser;
    /**
     * Seeded from COOKIE_GOTSESSION in onCreate, set true again by setLoginCookie when a cookie is
     * stored, and cleared only by the logout broadcast.
     */
    private boolean isLogin;
    private boolean isFirstLaunchApp;// first launch app or not;
    private boolean isFirstLaunchHome;// first launch home or not;
    private boolean isFirstLaunchSub;// first launch subscription or not;
    /**
     * Set once in onCreate from the active network. After that it changes only through
     * setConnected, since nothing in this class listens for later connectivity changes.
     */
    private boolean isConnected = false;
    private boolean nolongerNotifyPush;// no longer to notify push notification
    private boolean isEmailVerified;

    public static final String PREFS_LOGIN_COOKIE_KEY = "zenrivex_auth";
    public static final String PREFS_CURRENT_USER = "current_user";
    
    public static final String INTENT_ACTION_LOGIN = "com.zenrivex.android.intent.action.LOGIN";
    public static final String INTENT_ACTION_LOGOUT = "com.zenrivex.android.intent.action.LOGOUT";

    private SharedPreferences mPrefs;

    /**
     * Read only inside initHttpApi during onCreate, so assigning these after startup leaves the
     * existing client as it was built.
     */
    public static String mClientVersion = "0";
    public static Boolean mIsHttps = true;

    private LoggedInOutBroadcastReceiver mLoggedinoutReceiver;


    @Override
    public void onCreate() {
        super.onCreate();

        mLoggedinoutReceiver = new LoggedInOutBroadcastReceiver();
        final IntentFilter loggedinoutFilter = new IntentFilter();
        loggedinoutFilter.addAction(INTENT_ACTION_LOGIN);
        loggedinoutFilter.addAction(ZenrivexConstants.ACTION_LOGOUT);
        registerReceiver(mLoggedinoutReceiver, loggedinoutFilter);

        // Get the SharedPreferences for this application
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        isLogin = mPrefs.getBoolean(COOKIE_GOTSESSION, false);
        // FIRST_LAUNCH_APP defaults to true, so on a fresh install the block below runs once and
        // writes false. Later launches then read false, while this field keeps true for the rest
        // of the current process.
        isFirstLaunchApp = mPrefs.getBoolean(FIRST_LAUNCH_APP, true);
        isEmailVerified = mPrefs.getBoolean(IS_EMAIL_VERIFIED, false);
        isFirstLaunchHome = mPrefs.getBoolean(FIRST_LAUNCH_HOME, true);
        isFirstLaunchSub = mPrefs.getBoolean(FIRST_LAUNCH_SUB, true);
        nolongerNotifyPush = mPrefs.getBoolean(NOLONGER_NOTIFY_PUSH, false);

        if (isFirstLaunchApp) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(PUSHSERVICE_ENABLE, true);
            editor.putBoolean(FIRST_LAUNCH_APP, false);
            editor.commit();
        }

        // Must run before setLoginCookie below, which calls into mHttpApi.
        initHttpApi();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnectedOrConnecting();
        } else {
            isConnected = false;
        }

        // The session is restored only when the saved flag is true; a stored cookie on its own
        // does not log the user in at startup.
        if (isLogin()) {
            setCurrentUserFromPrefs();
            setLoginCookie();
        }
    }

    private void initHttpApi() {
        try {
            // Any exception while building the client is caught and dropped, which leaves mHttpApi
            // null.
            mHttpApi = new ZenrivexHttpApi(ZenrivexHttpApi.createHttpApi(ZenrivexHttpApi.ZENRIVEX_API_DOMAIN, mClientVersion,
                    mIsHttps));
        } catch (Exception e) {
        }
    }

    private class LoggedInOutBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // login broadcasts are currently ignored
            if (ZenrivexConstants.ACTION_LOGOUT.equals(intent.getAction())) {
                // Only memory state is cleared. The preferences keep COOKIE_GOTSESSION, the cookie
                // and the saved user, so the next onCreate reads them again.
                isLogin = false;
                mCurrentUser = null;
            }
        }
    }

    public void setLoginCookie() {
        // With no saved cookie this does nothing and leaves isLogin as it was.
        String cookieStr = mPrefs.getString(PREFS_LOGIN_COOKIE_KEY, null);
        if (cookieStr != null) {
            mHttpApi.setLoginCookie(PREFS_LOGIN_COOKIE_KEY,
                    mPrefs.getString(PREFS_LOGIN_COOKIE_KEY, null));
            isLogin = true;
        }
    }

    public ZenrivexHttpApi getHttpApi() {
        return mHttpApi;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUserFromPrefs() {
        // If no user was stored, mCurrentUser is left unchanged, which is null on a fresh start.
        String userStr = mPrefs.getString(PREFS_CURRENT_USER, null);
        if (userStr != null) {
            Gson gson = new Gson();
            mCurrentUser = gson.fromJson(mPrefs.getString(PREFS_CURRENT_USER, null), User.class);
            LOGV(TAG, "setCurrentUserFromPrefs:" + mCurrentUser.getNickname());
        }
    }

    /**
     * Keeps the user in memory and also as JSON under PREFS_CURRENT_USER, the same string that
     * setCurrentUserFromPrefs parses back at the next startup.
     */
    public void setCurrentUser(User mCurrentUser) {
        this.mCurrentUser = mCurrentUser;
        // store user in preference
        Gson gson = new Gson();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ZenrivexApplication.PREFS_CURRENT_USER, gson.toJson(mCurrentUser));
        editor.commit();
    }

    public boolean isLogin() {
        return isLogin;
    }
    
    public boolean isPushServiceEnable(){
        
        LOGV(TAG, PUSHSERVICE_ENABLE+": "+mPrefs.getBoolean(PUSHSERVICE_ENABLE, false));
        // Defaults to false when the key is absent; onCreate writes true on the first launch.
        return mPrefs.getBoolean(PUSHSERVICE_ENABLE, false);
    }
    
    public boolean isEmailVerified() {
        // Reads preferences on every call instead of the isEmailVerified field, so a value
        // committed under the same key from elsewhere is seen.
        return mPrefs.getBoolean(IS_EMAIL_VERIFIED, false);
    }

    public void setEmailVerified(boolean isEmailVerified) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(IS_EMAIL_VERIFIED, isEmailVerified);
        editor.commit();
        this.isEmailVerified = isEmailVerified;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
    
    public boolean isFirstLaunchHome() {
        return isFirstLaunchHome;
    }

    /**
     * The first-launch and push setters share one order: commit to preferences, then update the
     * field that the getter returns.
     */
    public void setFirstLaunchHome(boolean isFirstLaunchHome) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(FIRST_LAUNCH_HOME, isFirstLaunchHome);
        editor.commit();
        this.isFirstLaunchHome = isFirstLaunchHome;
    }
    
    public boolean isFirstLaunchSub() {
        return isFirstLaunchSub;
    }

    public void setFirstLaunchSub(boolean isFirstLaunchSub) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(FIRST_LAUNCH_SUB, isFirstLaunchSub);
        editor.commit();
        this.isFirstLaunchSub = isFirstLaunchSub;
    }
    
    public boolean isNolongerNofifyPush() {
        return nolongerNotifyPush;
    }

    public void setNolongerNofifyPush(boolean nolongerNofify) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(NOLONGER_NOTIFY_PUSH, nolongerNofify);
        editor.commit();
        this.nolongerNotifyPush = nolongerNofify;
    }
}
