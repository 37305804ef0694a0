/*
 * Exercises LoginActivity's sign-in through WeiboLoginDialog by playing the WebView client's
 * callbacks by hand. A session cookie set in CookieManager before the callback page finishes leads
 * to success, while a page error or no cookie leads to the login_failed toast. pressLogin taps the
 * button and finds the dialog's WebView. signInThroughDialog plays a full success and returns the
 * next started activity. Tests reset the server first and check stored prefs, the application and
 * the server's state.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.zenrivex.android.ui.EmailVerificationActivity;
import com.zenrivex.android.ui.HomeActivity;
import com.zenrivex.android.ui.LoginActivity;
import com.zenrivex.android.weibo.WeiboLoginDialog;
import com.zenrivex.android.weibo.WeiboLoginDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login: the login button opens the Weibo page in WeiboLoginDialog; when the callback page
 * finishes with the session cookie, the chain stores the user, sets subscription push on the
 * server and opens email verification (pending email_required message) or home. A failed page
 * only toasts; register opens the Weibo page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application, and the default prefs in which the sign-in stores the user JSON and the
     * cookie.
     */
    private ZenrivexApplication mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        mApp = (ZenrivexApplication) RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void callbackWithCookieRunsTheChainToEmailVerificationOrHome() throws Exception {
        // u2 has a pending email_required message with id s1, so the chain opens email
        // verification with that id. It also stores u2's JSON and token, leaves email unverified,
        // and turns push on at the server.
        Intent next = signInThroughDialog("tok-u2");
        assertEquals(EmailVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("msg_id"));
        assertEquals("u2", new org.json.JSONObject(mPrefs.getString(ZenrivexApplication.PREFS_CURRENT_USER, null)).getString("id"));
        assertEquals("tok-u2", mPrefs.getString(ZenrivexApplication.PREFS_LOGIN_COOKIE_KEY, null));
        assertFalse(mApp.isEmailVerified());
        assertTrue(TestSupport.control("state", "user=u2").contains("\"push\":true"));

        // Signing in again as u1 replaces the stored user. This time the chain ends at home with
        // email verified.
        next = signInThroughDialog("tok-u1");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", mApp.getCurrentUser().getId());
        assertTrue(mApp.isEmailVerified());
    }

    @Test
    public void failedPageToastsAndStoresNothingAndRegisterOpensTheWeiboPage() {
        // Clearing every cookie means the later callback finds no session cookie.
        CookieManager.getInstance().removeAllCookies(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = pressLogin(login);
        // A load error on the login page only toasts login_failed.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", LoginActivity.getLoginUrl());
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        web = pressLogin(login);
        // The callback page finishing with no cookie also toasts login_failed and closes the
        // dialog. It stores neither prefs key, so the app is not logged in.
        shadowOf(web).getWebViewClient().onPageFinished(web, WeiboLoginDialog.getCallbackUrl());
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(mPrefs.getString(ZenrivexApplication.PREFS_LOGIN_COOKIE_KEY, null));
        assertNull(mPrefs.getString(ZenrivexApplication.PREFS_CURRENT_USER, null));
        assertFalse(mApp.isLogin());

        // Register starts an ACTION_VIEW intent for the Weibo page.
        login.findViewById(R.id.login_btn_register).performClick();
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://weibo.cn/dpool/ttt/index.php"), view.getData());

        // The page gave a cookie but the user can't be fetched: the chain ends and its dialog closes.
        TestSupport.control("fail", "path=/api/1/user/&ret=50000");
        web = pressLogin(login);
        CookieManager.getInstance().setCookie("www.jobsite.example", "zenrivex_auth=tok-u1");
        shadowOf(web).getWebViewClient().onPageFinished(web, WeiboLoginDialog.getCallbackUrl());
        // The user fetch hits the forced failure, so the server error toast appears and the dialog
        // is closed.
        TestSupport.waitFor(() -> login.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginScreenAndItsDialogFragmentOutliveARotation() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        // The dialog fragment is shown under the tag weibo, and idling commits it before the
        // recreate.
        new WeiboLoginDialogFragment(LoginActivity.getLoginUrl(), c.get()).show(c.get().getSupportFragmentManager(), "weibo");
        shadowOf(Looper.getMainLooper()).idle();
        c.recreate();
        // After recreation the fragment is found again by its tag. Its WebView has loaded the
        // login URL, and its client still toasts on a page error.
        DialogFragment f = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("weibo");
        WebView web = findWebView(f.getView());
        assertEquals(LoginActivity.getLoginUrl(), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", LoginActivity.getLoginUrl());
        assertEquals(c.get().getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Plays the sign-in page: the session cookie is set and the callback page finishes. */
    private Intent signInThroughDialog(String token) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = pressLogin(login);
        // The cookie value carries the token, and the first test finds that same token stored
        // under PREFS_LOGIN_COOKIE_KEY.
        CookieManager.getInstance().setCookie("www.jobsite.example", "zenrivex_auth=" + token);
        shadowOf(web).getWebViewClient().onPageFinished(web, WeiboLoginDialog.getCallbackUrl());
        assertEquals(login.getString(R.string.login_succeed), ShadowToast.getTextOfLatestToast());
        // The toast shows at once, but the chain ends only when the activity finishes. Only then
        // are the dialog checked and the next started activity popped.
        TestSupport.waitFor(login::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Taps the login button and returns the WebView of the login dialog it shows. */
    private static WebView pressLogin(LoginActivity login) {
        login.findViewById(R.id.login_btn_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WeiboLoginDialog && dialog.isShowing());
        return findWebView(dialog.getWindow().getDecorView());
    }

    private static WebView findWebView(View v) {
        // Depth-first search that returns the first WebView in the tree, or null if there is none;
        // a view that is not a ViewGroup ends the loop at once.
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
