/*
 * Clicks the About screen's follow button three times against a reset stub server as user u1 and
 * checks the toast each click brings. The first click shows success and saves the follow in u1's
 * state, the second shows the duplicate text, and the third shows the credentials text once the
 * follow call is forced to answer ret 40100.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenrivex.android.ui.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * About: "follow us" follows the official account on the server; the server's error for
 * an account already followed shows "already followed", any other failure tells its reason.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void followUsFollowsOnceThenSaysAlreadyFollowed() {
        TestSupport.resetServer();
        TestSupport.signIn("u1");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View follow = about.findViewById(R.id.about_btn_followus);

        follow.performClick();
        waitForToast(about.getString(R.string.follow_account_success));
        assertTrue(TestSupport.control("state", "user=u1").contains(ZenrivexConstants.OFFICAL_ACCOUNT_ID));

        follow.performClick();
        waitForToast(about.getString(R.string.follow_account_duplicate));

        TestSupport.control("fail", "path=/api/1/user/" + ZenrivexConstants.OFFICAL_ACCOUNT_ID + "/follow&ret=40100");
        follow.performClick();
        waitForToast(about.getString(R.string.error_credentials));
    }

    private static void waitForToast(String text) {
        // The count is read before waiting, so only a toast shown after this call ends the wait,
        // not one left over from the previous click.
        int shown = ShadowToast.shownToastCount();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
