/*
 * Exercises PushService under Robolectric against the server that TestSupport controls, with u1
 * signed in before each test. Tests start the service through the boot, connectivity and alarm
 * receivers or with a command intent. They then trigger server events (comments, system messages,
 * expiry, injected failures) and check the stored messages, server-side states, notifications, the
 * repeating alarm and the service's threads. The helpers send commands, replay the alarm and find
 * live ReceiveThread and Timer threads by class name, so tests can wait for a poll to end.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.receiver.AlarmReceiver;
import com.zenrivex.android.receiver.BootBroadcastReceiver;
import com.zenrivex.android.receiver.ConnectivityReceiver;
import com.zenrivex.android.service.PushService;
import com.zenrivex.android.ui.JobDetailActivity;
import com.zenrivex.android.ui.LoginActivity;
import com.zenrivex.android.ui.MessageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Push: PushService long-polls the stub server with the session cookie, stores each new
 * message, marks it sent and notifies it; the receivers start and stop it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private ZenrivexApplication app;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void signIn() {
        // Each test starts from reset server data and a fresh sign-in, and the two system services
        // are fetched so their shadows can be inspected.
        TestSupport.resetServer();
        app = TestSupport.signIn("u1");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void commentsAreStoredMarkedSentAndNotifiedUntilStop() throws Exception {
        // These are the Timer threads alive before the service starts. After stop, every Timer
        // thread must be one of them.
        List<Thread> timers = threads("Timer");
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric only records the intent the boot receiver starts, so that intent is handed
        // to a built service, which is then created and started.
        PushService service = Robolectric.buildService(PushService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The poll alarm repeats every 10000 ms and fires the service's alarm action.
        assertEquals(10000, alarm.interval);
        assertEquals(PushService.ACTION_ALARM_RECEIVE, shadowOf(alarm.operation).getSavedIntent().getAction());

        comment("请问接受实习生吗？");
        TestSupport.waitFor(() -> notification(PushService.NOTIFICATION_MESSAGE_COMMENT) != null);
        // The comment is stored in state sent, and the server records the sent mark for the same
        // id.
        PushMessage stored = PushMessage.getMessageByType("comment", "sent", app).get(0);
        assertTrue(TestSupport.control("state", "user=u1").contains("{\"id\":\"" + stored.getId()
                + "\",\"type\":\"comment\",\"state\":\"sent\"}"));
        // the builder shows what setLatestEventInfo showed: icon, ticker, title, text, intent, flags
        Notification n = notification(PushService.NOTIFICATION_MESSAGE_COMMENT);
        assertEquals(R.drawable.ic_launcher, n.icon);
        assertEquals(app.getString(R.string.app_name), n.tickerText.toString());
        assertEquals(app.getResources().getQuantityString(R.plurals.title_message_new_comment, 1, 1), title(n));
        assertEquals("陈静 : 请问接受实习生吗？", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The flags must be exactly FLAG_INSISTENT and FLAG_AUTO_CANCEL, and nothing else.
        assertEquals(Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL, n.flags);
        ShadowPendingIntent pending = shadowOf(n.contentIntent);
        assertTrue(pending.isActivityIntent());
        assertEquals(PushService.NOTIFICATION_MESSAGE_COMMENT, pending.getRequestCode());
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT, pending.getFlags());
        assertEquals(JobDetailActivity.class.getName(), pending.getSavedIntent().getComponent().getClassName());
        Bundle value = pending.getSavedIntent().getBundleExtra("value");
        // A single new comment opens its job directly, passing the message type, the message id
        // and the job id.
        assertEquals(Arrays.asList("comment", stored.getId(), "j1"),
                Arrays.asList(value.getString("msgtype"), value.getString("msgid"), value.getString("jobid")));

        // the reply ends the poll; the next alarm polls again and a second comment opens the list
        TestSupport.waitFor(() -> receiveThreads().isEmpty());
        comment("已转发");
        runAlarm(service, 2);
        TestSupport.waitFor(() -> PushMessage.getMessageByType("comment", "sent", app).size() == 2);
        n = notification(PushService.NOTIFICATION_MESSAGE_COMMENT);
        // The title moves to the plural form for two, and with more than one comment the
        // notification opens the comment list instead of a job.
        assertEquals(app.getResources().getQuantityString(R.plurals.title_message_new_comment, 2, 2), title(n));
        Intent list = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("com.zenrivex.android.action.comment", list.getAction());

        // stop during a held poll ends polling, the timer and the alarm
        TestSupport.waitFor(() -> receiveThreads().isEmpty());
        runAlarm(service, 3);
        // "polling":1 in the server state means a poll is being held open, so the stop command
        // arrives mid-poll.
        TestSupport.waitFor(() -> TestSupport.control("state", "user=u1").contains("\"polling\":1"));
        service.onStartCommand(command("stop"), 0, 4);
        // Stop must end the held receive thread and every Timer this service started, and cancel
        // the alarm.
        TestSupport.waitFor(() -> receiveThreads().isEmpty() && timers.containsAll(threads("Timer")));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // The cleanmessage command removes every stored comment.
        service.onStartCommand(command("cleanmessage"), 0, 5);
        assertTrue(PushMessage.getMessageByType("comment", null, app).isEmpty());
    }

    @Test
    public void afterRestartOneThreadPollsAndStoresEachMessageOnce() throws Exception {
        PushService service = Robolectric.buildService(PushService.class,
                command("start").putExtra("connected", true)).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> TestSupport.control("state", "user=u1").contains("\"polling\":1"));
        // This is the one live receive thread, held open by the server, which the restart cuts.
        Thread cut = receiveThreads().get(0);
        // the cut poll's error is handled under its thread's lock: held here, the restart has
        // started the new thread by then
        List<Thread> fresh;
        synchronized (cut) {
            service.onStartCommand(command("restart"), 0, 2);
            fresh = receiveThreads();
        }
        // The threads seen inside the lock, minus the cut one, must be the only ones alive once it
        // has ended, so a restart leaves exactly one poller.
        fresh.remove(cut);
        cut.join();
        assertEquals(fresh, receiveThreads());

        TestSupport.control("system", "user=u1&text=hello");
        // The system message must be notified and the poll closed, and the count then shows it was
        // stored only once.
        TestSupport.waitFor(() -> notification(PushService.NOTIFICATION_MESSAGE_SYSTEM) != null
                && receiveThreads().isEmpty());
        assertEquals(1, PushMessage.getMessageByType("system", null, app).size());
        assertEquals(app.getResources().getQuantityString(R.plurals.title_message_new_system, 1, 1),
                title(notification(PushService.NOTIFICATION_MESSAGE_SYSTEM)));

        // a failed mark-sent keeps the service polling: the message, still new, comes again once
        String id = TestSupport.control("system", "user=u1&text=again")
                .replaceAll(".*\"val\":\"([^\"]+)\".*", "$1");
        // The new message's id comes from the "val" field, and the server is told to answer that
        // message's mark-sent path with status 500.
        TestSupport.control("fail", "path=/api/1/message/" + id + "/mark/sent&ret=500");
        runAlarm(service, 3);
        // The wait accepts either result of the failed mark: the service no longer running, or the
        // poll over with a single stored system message.
        TestSupport.waitFor(() -> !service.isPushServiceRunning()
                || receiveThreads().isEmpty() && PushMessage.getMessageByType("system", null, app).size() == 1);
        runAlarm(service, 4);
        String two = app.getResources().getQuantityString(R.plurals.title_message_new_system, 2, 2);
        // The message, delivered again, counts as a second one, so the title reaches the plural
        // for two.
        TestSupport.waitFor(() -> two.equals(title(notification(PushService.NOTIFICATION_MESSAGE_SYSTEM))));
    }

    @Test
    public void anExpiredSessionSignsOutAndStops() {
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent start = shadowOf(app).getNextStartedService();
        // The connectivity receiver's start intent carries connected=true.
        assertTrue(start.getBooleanExtra("connected", false));
        PushService service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1).get();
        TestSupport.control("expire", "user=u1");
        // The expiry notice is posted under the NEWCIRCLEJOB notification id, which is where the
        // asserts below read it.
        TestSupport.waitFor(() -> notification(PushService.NOTIFICATION_MESSAGE_NEWCIRCLEJOB) != null);

        Notification n = notification(PushService.NOTIFICATION_MESSAGE_NEWCIRCLEJOB);
        assertEquals(app.getString(R.string.title_message_login_expired), title(n));
        assertEquals(app.getString(R.string.message_login_expired),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Expiry also clears the preferences, broadcasts the logout action, stops the service and
        // its alarm, and leaves the server with no tokens for u1.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zenrivex.www.ACTION_LOGOUT".equals(i.getAction())));
        assertFalse(service.isPushServiceRunning());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(TestSupport.control("state", "user=u1").contains("\"tokens\":[]"));
    }

    @Test
    public void receiversStartOnlyForASignedInUserWithPushOn() {
        new AlarmReceiver().onReceive(app, new Intent(PushService.ACTION_ALARM_RECEIVE));
        assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("command"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the receiver records that the app is disconnected and sends stop
        // with connected set to false.
        shadowOf(cm).setActiveNetworkInfo(null);
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(app.isConnected());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop", stop.getStringExtra("command"));
        assertFalse(stop.getBooleanExtra("connected", true));

        // push off: the alarm stops the service, boot sends nothing, a connection is still recorded
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ZenrivexConstants.PUSHSERVICE_ENABLE, false).commit();
        // With push disabled in the preferences, the alarm sends stop instead of start.
        new AlarmReceiver().onReceive(app, new Intent(PushService.ACTION_ALARM_RECEIVE));
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("command"));
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(cm).setActiveNetworkInfo(network);
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(app.isConnected());
        // Neither boot nor connectivity started a service, so the queue is empty after both, while
        // the connection flag still changed.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static Intent command(String command) {
        return new Intent().putExtra("command", command);
    }

    /** Delivers the repeating alarm and runs the command it sends on the running service. */
    private void runAlarm(PushService service, int startId) {
        new AlarmReceiver().onReceive(app, new Intent(PushService.ACTION_ALARM_RECEIVE));
        // Robolectric only records the started intent, so it is taken from the queue and passed to
        // onStartCommand with a new start id.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, startId);
    }

    /** The receive threads of the push service that live. */
    private static List<Thread> receiveThreads() {
        return threads("ReceiveThread");
    }

    /** The push service's threads of this class (ReceiveThread, Timer) that live. */
    private static List<Thread> threads(String kind) {
        // Matches on the class-name suffix, so only PushService's inner ReceiveThread and Timer
        // classes count, across all live threads.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("PushService$" + kind))
                .collect(Collectors.toList());
    }

    /** Comments on u1's job j1 as u4, through the app's API client. */
    static void comment(String text) throws Exception {
        // A separate client holding u4's cookie, so the comment comes from another user and is
        // pushed to u1.
        ZenrivexHttpApiV1 u4 = ZenrivexHttpApi.createHttpApi("www.zenrivex.com", "0", true);
        u4.setLoginCookie(ZenrivexApplication.PREFS_LOGIN_COOKIE_KEY, "tok-u4");
        // The comment must be accepted before the test waits for its push.
        assertTrue(u4.addComment("j1", text));
    }
}
