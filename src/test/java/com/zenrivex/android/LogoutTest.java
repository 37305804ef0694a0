/*
 * Drives the settings screen's exit-account item end to end under Robolectric, with a signed-in
 * user, one stored message and four open screens. It checks that confirming the dialog stops push,
 * wipes the stored messages and the preferences, finishes every open screen and starts login. A
 * final launch of the home screen checks that the signed-out state holds, because that screen is
 * sent straight to login.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.ui.AboutActivity;
import com.zenrivex.android.ui.HomeActivity;
import com.zenrivex.android.ui.LoginActivity;
import com.zenrivex.android.ui.PreferenceActivity;
import com.zenrivex.android.ui.ZenrivexWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * Logout everywhere, as settings' "exit account" sends it: after asking, push
 * stops, the stored messages and the preferences go, the logout broadcast closes the open screens
 * and login opens; starting the app again opens login.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void exitAccountClosesEveryScreenAndLeavesTheAppSignedOut() {
        // Server state is reset before signing in, so every run starts from the same session and
        // data.
        TestSupport.resetServer();
        ZenrivexApplication app = TestSupport.signIn("u1");
        ShadowApplication shadowApp = shadowOf(app);
        PushMessage.create(new PushMessage("m1", "new", "{\"text\":\"hi\"}", 1, "system"), app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ZenrivexWebViewActivity web = Robolectric.buildActivity(ZenrivexWebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.zenrivex.com/"))).setup().get();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Starts queued by sign-in and by building the four screens are dropped here, so the
        // next-started queues read later hold only what the logout itself starts.
        shadowApp.clearStartedServices();
        shadowApp.clearNextStartedActivities();

        SettingsTest.click(settings, "exit_account");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.question_exit_account), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click, including delivery of
        // the logout broadcast, before any assertion reads its effects.
        shadowOf(Looper.getMainLooper()).idle();

        // The first service started after confirming carries the stop command for push.
        assertEquals("stop", shadowApp.getNextStartedService().getStringExtra("command"));
        assertTrue(PushMessage.getAllMessage(app, null).isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertTrue(home.isFinishing() && about.isFinishing() && web.isFinishing() && settings.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        // A home screen created after logout must redirect on its own: it starts login and
        // finishes itself.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
