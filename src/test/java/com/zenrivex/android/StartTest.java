/*
 * Each test starts HomeActivity with a different sign-in state and checks where it leads. The
 * first test signs nobody in and relies on Robolectric's fresh application per test, so the home
 * screen hands off to login and finishes. The signed-in tests reset the server and sign in with a
 * token and user JSON. They then check the tab navigation, the walkthrough overlay and the push
 * prompt, starting a second HomeActivity to see what persists beyond the first.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.viewpagerindicator.CirclePageIndicator;
import com.zenrivex.android.ui.HomeActivity;
import com.zenrivex.android.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start: the launcher screen sends a signed-out user to login and shows a signed-in one
 * the two home tabs with the first-launch walkthrough.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartOpensLoginWithItsIntro() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The home screen finishes itself after starting login.
        assertTrue(home.isFinishing());

        // Login is built from the exact intent the home screen started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) login.findViewById(R.id.login_pager);
        // The intro pager holds three pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull((CirclePageIndicator) login.findViewById(R.id.login_indicator));
    }

    @Test
    public void signedInStartShowsTheTwoTabsAndTheWalkthroughOnce() {
        TestSupport.resetServer();
        TestSupport.signIn("tok-u1", "{\"id\":\"u1\",\"nickname\":\"u1\"}");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ActionBar bar = home.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getTabCount());
        View walkthrough = home.findViewById(R.id.home_walkthrough);
        assertEquals(View.VISIBLE, walkthrough.getVisibility());

        // Tapping the walkthrough hides it at once.
        walkthrough.performClick();
        assertEquals(View.GONE, walkthrough.getVisibility());
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A new HomeActivity keeps it hidden, so the dismissal outlives the activity.
        assertEquals(View.GONE, again.findViewById(R.id.home_walkthrough).getVisibility());
        // Signed in, the home screen does not finish.
        assertFalse(again.isFinishing());
    }

    @Test
    public void noLongerAskHoldsForLaterStartsInTheSameProcess() {
        TestSupport.resetServer();
        ZenrivexApplication app = TestSupport.signIn("tok-u1", "{\"id\":\"u1\",\"nickname\":\"u1\"}");
        // commit() writes synchronously, so the activity built next reads push as disabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ZenrivexConstants.PUSHSERVICE_ENABLE, false).commit();

        Robolectric.buildActivity(HomeActivity.class).setup();
        // Push disabled at start brings up an asking dialog.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The negative button is the choice the test name calls no longer ask.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(HomeActivity.class).setup();
        // The latest dialog is still the old one, which is closed, so the second start asked
        // nothing.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ask.isShowing());
    }
}
