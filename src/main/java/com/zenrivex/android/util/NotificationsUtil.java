/*
 * Maps an exception to one string resource through a chain of instanceof tests and shows it as a
 * short toast, logging the exception first when verbose logging is on. The first test that matches
 * wins, so the order decides the text for any exception that fits more than one test.
 */
package com.zenrivex.android.util;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.zenrivex.android.R;
import com.zenrivex.android.error.ZenrivexCredentialsException;
import com.zenrivex.android.error.ZenrivexEmailMsgException;
import com.zenrivex.android.error.ZenrivexForbiddenException;
import com.zenrivex.android.error.ZenrivexInputEmptyError;
import com.zenrivex.android.error.ZenrivexInputError;
import com.zenrivex.android.error.ZenrivexLocationException;
import com.zenrivex.android.error.ZenrivexNotFoundException;
import com.zenrivex.android.error.ZenrivexParseException;
import com.zenrivex.android.error.ZenrivexServerException;
import com.zenrivex.android.error.ZenrivexThirdPartyServerException;
import com.zenrivex.android.error.ZenrivexWrongParamsException;

import java.io.IOException;

import org.json.JSONException;

/**
 * Tells the user, with a short toast, what kind of failure happened.
 */
public class NotificationsUtil {

    private static final String TAG = LogUtils.makeLogTag(NotificationsUtil.class);

    /**
     * Shows a toast naming the kind of failure of e; a null or unknown exception shows the
     * unknown-error text.
     */
    public static void ToastReasonForFailure(Context context, Exception e) {
        // String concatenation turns a null e into "null" here rather than failing.
        LogUtils.LOGV(TAG, "Toasting for exception: " + e);
        int resId;
        // Tested first, so every IOException subclass gets the network text whatever the later
        // tests would say.
        if (e instanceof IOException) {
            // Also SocketTimeoutException and UnknownHostException.
            resId = R.string.error_network;
        } else if (e instanceof ZenrivexCredentialsException) {
            resId = R.string.error_credentials;
        } else if (e instanceof ZenrivexForbiddenException) {
            resId = R.string.error_forbidden;
        } else if (e instanceof ZenrivexNotFoundException) {
            resId = R.string.error_not_found;
        } else if (e instanceof ZenrivexServerException) {
            resId = R.string.error_server;
        } else if (e instanceof ZenrivexWrongParamsException) {
            resId = R.string.error_wrong_params;
        } else if (e instanceof ZenrivexThirdPartyServerException) {
            resId = R.string.error_third_party;
        } else if (e instanceof ZenrivexParseException || e instanceof JSONException
                || e instanceof JsonParseException) {
            resId = R.string.error_parse;
        } else if (e instanceof ZenrivexLocationException) {
            resId = R.string.error_location;
        } else if (e instanceof ZenrivexInputEmptyError) {
            resId = R.string.error_input_empty;
        } else if (e instanceof ZenrivexInputError) {
            resId = R.string.error_input;
        } else if (e instanceof ZenrivexEmailMsgException) {
            resId = R.string.error_email_msg;
        } else {
            resId = R.string.error_unknown;
        }
        // makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
