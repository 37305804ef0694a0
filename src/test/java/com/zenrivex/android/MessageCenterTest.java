/*
 * Builds a message-center state on the server (a job tweet by u4, two comments on u1's job j1 and
 * a system message) and copies it into the local store as delivered messages. It then drives
 * MessageActivity through its tabs. The open helper launches the screen for an intent action, and
 * list waits for a tab's loader to fill. The text and color helpers read fields from freshly built
 * rows. Together they check newest-first order, read and unread colors, tap-through to
 * JobDetailActivity and emptying out.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.service.PushService;
import com.zenrivex.android.ui.JobDetailActivity;
import com.zenrivex.android.ui.MessageActivity;
import com.zenrivex.android.ui.MessagesListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Message center: the four lists of stored pushed messages, read / unread styling, a tap
 * opening the message's job (which marks it read) and emptying out.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    /**
     * Set by the test before open or storeNewMessages run, since both need the signed-in
     * application.
     */
    private ZenrivexApplication app;

    @Test
    public void listsShowEachTypeNewestFirstOpenTheirJobsAndEmptyOut() throws Exception {
        TestSupport.resetServer();
        app = TestSupport.signIn("u1");
        // The control reply carries the new job's id in a "val" field, and the regex below keeps
        // only that value for comparison with the job the circle row opens.
        String job = TestSupport.control("tweet", "user=u4&company=" + URLEncoder.encode("蓝汀科技", "UTF-8")
                + "&content=" + URLEncoder.encode("蓝汀科技招聘 Android 工程师", "UTF-8"));
        job = job.replaceAll(".*\"val\":\"([^\"]+)\".*", "$1");
        PushServiceTest.comment("请问接受实习生吗？");
        // Without a gap of over a second the two comments could share one time, and the
        // newest-first order asserted below would not be fixed.
        Thread.sleep(1100); // message times are in seconds
        PushServiceTest.comment("已转发");
        TestSupport.control("system", "user=u1&text=" + URLEncoder.encode("欢迎", "UTF-8"));
        // Messages are written to the store directly rather than by a running PushService, so the
        // lists load without any polling threads.
        storeNewMessages();

        MessageActivity activity = open("com.zenrivex.android.action.comment");
        // The comment action opens tab 2, which must show both comments, newest first.
        ListView comments = list(activity, 2, 2);
        assertEquals(Arrays.asList("已转发", "请问接受实习生吗？"),
                Arrays.asList(text(comments, 0, R.id.message_txt_content), text(comments, 1, R.id.message_txt_content)));
        // Black marks a message still in state sent, that is, unread.
        assertEquals(app.getResources().getColor(R.color.black), color(comments, 0));

        // tapping the newest comment opens its job, which marks the message read
        comments.performItemClick(comments.getAdapter().getView(0, null, comments), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle value = detail.getBundleExtra("value");
        String id = value.getString("msgid");
        assertEquals(Arrays.asList("comment", "j1"), Arrays.asList(value.getString("msgtype"), value.getString("jobid")));
        Robolectric.buildActivity(JobDetailActivity.class, detail).setup();
        // Marking read happens in the background, so the test polls until the store holds one read
        // comment and then checks the server recorded the same state for that id.
        TestSupport.waitFor(() -> PushMessage.getMessageByType("comment", "read", app).size() == 1);
        assertTrue(TestSupport.control("state", "user=u1").contains("{\"id\":\"" + id + "\",\"type\":\"comment\",\"state\":\"read\"}"));
        // A new screen is opened so the list reloads from the store: row 0, the opened comment,
        // now uses the read color while row 1 stays black.
        comments = list(open("com.zenrivex.android.action.comment"), 2, 2);
        assertEquals(app.getResources().getColor(R.color.listitem_text), color(comments, 0));
        assertEquals(app.getResources().getColor(R.color.black), color(comments, 1));

        // the list navigation switches types; a job message opens its job
        activity.onNavigationItemSelected(0, 0);
        ListView circle = list(activity, 0, 1);
        // The company field ends with a space, so the expected text keeps it.
        assertEquals("蓝汀科技 ", text(circle, 0, R.id.message_txt_company));
        circle.performItemClick(circle.getAdapter().getView(0, null, circle), 0, 0);
        assertEquals(job, shadowOf(activity).getNextStartedActivity().getBundleExtra("value").getString("jobid"));
        activity.onNavigationItemSelected(1, 1);
        assertEquals("陈静", text(list(activity, 1, 1), 0, R.id.message_txt_name));
        activity.onNavigationItemSelected(3, 3);
        ListView system = list(activity, 3, 1);
        assertEquals(Arrays.asList(app.getString(R.string.zenrivex_assistant), "欢迎"),
                Arrays.asList(text(system, 0, R.id.message_txt_name), text(system, 0, R.id.message_txt_content)));

        // "empty out" asks, deletes every stored message and shows the empty text
        TestSupport.clickMenuItem(activity, app.getString(R.string.message_emptyout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Emptying out leaves the list with no adapter, which is the sign the empty view is now
        // shown.
        TestSupport.waitFor(() -> system.getAdapter() == null);
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.empty_message), ((TextView) system.getEmptyView()).getText().toString());
        assertTrue(PushMessage.getMessageByType("comment", null, app).isEmpty());
    }

    private MessageActivity open(String action) {
        return Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).setAction(action)).setup().get();
    }

    /** The list of one tab, once its loader has shown the given number of rows. */
    private static ListView list(MessageActivity activity, int tab, int rows) {
        // The pager and the action bar's list navigation must agree on the tab. The fragment is
        // found by the tag FragmentPagerAdapter gives its pages: "android:switcher:" plus the
        // pager id and the position.
        assertEquals(tab, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(tab, activity.getSupportActionBar().getSelectedNavigationIndex());
        MessagesListFragment f = (MessagesListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        // Loaders deliver asynchronously, so waitFor polls until the adapter exists with exactly
        // the expected row count.
        TestSupport.waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == rows);
        return f.getListView();
    }

    private static String text(ListView list, int row, int id) {
        // A new row view is built for the position each time, so the bound text is read without
        // any recycled view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static int color(ListView list, int row) {
        // Read and unread styling is judged by the text color of the row's name field.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.message_txt_name)).getCurrentTextColor();
    }

    /** Stores what the push server holds for u1 as PushService's reader does, delivered ("sent"). */
    private void storeNewMessages() throws Exception {
        // Reads the push endpoint with u1's auth cookie; each line of the reply is one JSON
        // message.
        HttpURLConnection c = (HttpURLConnection) new URL(PushService.HOST_URL_PUSHMESSAGE).openConnection();
        c.setRequestProperty("Cookie", "zenrivex_auth=tok-u1");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                PushMessage m = new Gson().fromJson(line, PushMessage.class);
                // The raw line is kept as the message's value so the loader can parse the
                // type-specific fields later. The state is forced to sent, which the list shows as
                // unread.
                m.setJsonValue(line);
                m.setState("sent");
                assertTrue(PushMessage.create(m, app));
            }
        }
    }
}
