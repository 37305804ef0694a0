package com.zenrivex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared steps of the tests: the stub server, a signed-in start and waiting on background work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stub server (once per JVM) and puts its seed state back. */
    public static void resetServer() {
        StubServer.start();
        control("reset", "");
    }

    /** POSTs to one of the stub server's control endpoints and returns its reply. */
    public static String control(String name, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://www.zenrivex.com/stub/" + name)
                    .openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the app again with the preferences a finished login leaves for the seeded user with
     * this session token: the session cookie, the current user and the verified email.
     */
    public static ZenrivexApplication signIn(String token, String userJson) {
        ZenrivexApplication app = (ZenrivexApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(ZenrivexConstants.COOKIE_GOTSESSION, true)
                .putString(ZenrivexApplication.PREFS_LOGIN_COOKIE_KEY, token)
                .putString(ZenrivexConstants.COOKIE_STRING, ZenrivexApplication.PREFS_LOGIN_COOKIE_KEY + "=" + token)
                .putString(ZenrivexApplication.PREFS_CURRENT_USER, userJson)
                .putBoolean(ZenrivexConstants.IS_EMAIL_VERIFIED, true).commit();
        app.onCreate();
        return app;
    }

    /**
     * Starts the app again signed in as a seeded user (session token "tok-" + id), with the user
     * JSON the server gives for that session.
     */
    public static ZenrivexApplication signIn(String userId) {
        String token = "tok-" + userId;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.zenrivex.com/api/1/user/")
                    .openConnection();
            c.setRequestProperty("Cookie", ZenrivexApplication.PREFS_LOGIN_COOKIE_KEY + "=" + token);
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                String reply = s.useDelimiter("\\A").next();
                return signIn(token, new org.json.JSONObject(reply).getJSONObject("val").toString());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the options menu item with this title, as ActionBarSherlock hands it to its listener. */
    public static void clickMenuItem(Activity activity, CharSequence title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        RoboMenuItem item = menu.findMenuItem(title);
        if (item == null) {
            throw new AssertionError("no menu item " + title);
        }
        item.click();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the action bar's Up (home) button. */
    public static void pressUp(Activity activity) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the screen, letting the stop reach its fragments' loaders, and comes back to it. */
    public static void leaveAndReturn(ActivityController<?> controller) {
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().start().resume();
    }

    /** Runs this while the stub server holds every API request: the loads it starts still run at its end. */
    public static void holdingServer(Runnable run) {
        try {
            java.lang.reflect.Field lock = StubServer.class.getDeclaredField("LOCK");
            lock.setAccessible(true);
            synchronized (lock.get(null)) {
                run.run();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets real background threads finish and runs what they posted to the main looper. */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on background work");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
