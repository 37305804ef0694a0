/*
 * Each test starts from a reset server, signs in as u1 and opens PreferenceActivity fresh.
 * Preferences are tapped by finding their row by key in the settings list, then draining the main
 * looper. Server writes are awaited by counting toasts. Service commands are read from the intents
 * the shadow application recorded as started. The push flag is read from the server's state JSON.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.umeng.update.UmengUpdateAgent;
import com.zenrivex.android.ui.PreferenceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: the push switch starts or stops PushService and sets subscription push on the
 * server, the subscription box follows it and alone sets it too; "check for updates" answers
 * through the update listener. ("Exit account" is in LogoutTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private PreferenceActivity mSettings;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        TestSupport.signIn("u1");
        mSettings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
    }

    @Test
    public void pushAndSubscriptionSwitchesKeepServiceAndServerInStep() throws Exception {
        // Both boxes are found by their preference keys.
        CheckBoxPreference push = (CheckBoxPreference) mSettings.findPreference("pushservice_enable");
        CheckBoxPreference sub = (CheckBoxPreference) mSettings.findPreference("subscriptionservice_enable");
        // All three start on: push, subscription and the server's push flag.
        assertTrue(push.isChecked() && sub.isChecked() && serverPush());

        // off: the service stops, the server unsets it, the box follows (and sends it once more)
        clickAndWait("pushservice_enable", 2);
        // The started service intent carries "stop" in its "command" extra.
        assertEquals("stop", nextServiceCommand());
        assertFalse(push.isChecked() || sub.isChecked() || serverPush());
        // The latest toast is the success text.
        assertEquals(mSettings.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        clickAndWait("pushservice_enable", 2);
        assertEquals("start", nextServiceCommand());
        assertTrue(push.isChecked() && sub.isChecked() && serverPush());

        // the subscription box alone: only the server follows
        clickAndWait("subscriptionservice_enable", 1);
        // No service intent was queued, so PushService is not touched.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(push.isChecked());
        assertFalse(sub.isChecked() || serverPush());
    }

    @Test
    public void updateCheckWithoutWifiAsksThenFindsTheLatestVersion() {
        // Updates are limited to Wi-Fi, which makes the check ask first because the test has no
        // Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(true);
        // The wait toast shows before the dialog.
        click("update_check");
        assertEquals(mSettings.getString(R.string.update_wait), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mSettings.getString(R.string.update_lost_wifi), shadowOf(dialog).getMessage());

        // Toasts are counted from here so that only those after confirming are compared.
        int toasts = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming shows two more toasts, the last one saying the version is already the latest.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(mSettings.getString(R.string.update_already_latest), ShadowToast.getTextOfLatestToast());
        // The confirm button also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    private void clickAndWait(String key, int toasts) {
        // The target is fixed before the click, so toasts shown during the click count toward it.
        int expected = ShadowToast.shownToastCount() + toasts;
        click(key);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == expected);
    }

    /** Taps the row of this preference in the settings list. */
    private void click(String key) {
        click(mSettings, key);
    }

    /**
     * Works for any framework PreferenceActivity. Every list item is cast to Preference and
     * matched by key, and the first match is tapped with a null view and its own item id.
     */
    static void click(android.preference.PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling the main looper runs the work posted by the click before the caller
                // checks anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown key fails the test rather than doing nothing.
        throw new AssertionError("no preference " + key);
    }

    private static String nextServiceCommand() {
        // Needs a queued service intent. With none, getNextStartedService gives null and this call
        // throws.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("command");
    }

    private static boolean serverPush() throws Exception {
        // Expects a shape like {"val":{"push":true}}; a missing key throws JSONException.
        return new JSONObject(TestSupport.control("state", "user=u1")).getJSONObject("val").getBoolean("push");
    }
}
