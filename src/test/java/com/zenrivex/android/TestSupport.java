package com.zenrivex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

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

    /** Lets real background threads finish and runs what they posted to the main looper. */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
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
