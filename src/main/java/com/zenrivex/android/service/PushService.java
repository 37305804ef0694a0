/*
 * Runs a started Android service that long-polls a message endpoint with the stored session
 * cookie, stores each new push message, confirms it to the server and then posts a status-bar
 * notification. Commands arrive in a "command" extra. When connected, the first start marks the
 * service running and launches one ReceiveThread, a one-hour Timer and a 10-second repeating
 * wakeup alarm to AlarmReceiver; later starts open a fresh poll only if none is active. Each line
 * the thread reads is parsed, saved through PushMessage, kept in mPushMessages and handed to
 * HttpHandler on the main thread, which runs MarkMessageSentTask. On success that task forwards
 * the message to PushHandler, which counts stored "sent" messages of that type to build the
 * notification. mKeepRunning, mReceiveThread and mTimer are shared by the main, poll and timer
 * threads, and the methods that change them are synchronized on the service.
 */
package com.zenrivex.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.zenrivex.android.R;
import com.zenrivex.android.model.CommentMessage;
import com.zenrivex.android.model.NewCircleTweetMessage;
import com.zenrivex.android.model.NewTweetMessage;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.model.SystemMessage;
import com.zenrivex.android.model.UPMMessage;
import com.zenrivex.android.receiver.AlarmReceiver;
import com.zenrivex.android.ui.JobDetailActivity;
import com.zenrivex.android.ui.LoginActivity;
import com.zenrivex.android.ui.MessageActivity;
import com.zenrivex.android.util.LogUtils;
import com.zenrivex.android.util.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PushService extends Service {

    /* Actions */
    public static final String ACTION_PUSHSERVICE_START = "com.zenrivex.android.action.pushservice.start";
    public static final String ACTION_PUSHSERVICE_STOP = "com.zenrivex.android.action.pushservice.stop";
    public static final String ACTION_PUSHSERVICE_RESTART = "com.zenrivex.android.action.pushservice.restart";
    public static final String ACTION_ALARM_RECEIVE = "com.zenrivex.android.action.alerm";
    public static final String SERVICECMD = "com.zenrivex.android.pushservice.servicecmd";
    /**
     * Values compared against the "command" extra in onStartCommand.
     */
    public static final String CMDSTART = "start";
    public static final String CMDSTOP = "stop";
    public static final String CMDRESTART = "restart";
    public static final String CMDCLEAMMESSAGE = "cleanmessage";
    public static final String CMDMARKREAD = "markread";

    /* Push Message ID */
    public static final int SYSTEMMESSAGE_RECEIVED = 0;
    /**
     * The what codes MarkMessageSentTask sends to PushHandler; PushHandler has no case for
     * USELESSMESSAGE_RECEIVED, so such messages raise no notification.
     */
    public static final int UPMMESSAGE_RECEIVED = 1;
    public static final int COMMENTMESSAGE_RECEIVED = 2;
    public static final int NEWCIRCLEJOB_RECEIVED = 3;
    public static final int USELESSMESSAGE_RECEIVED = 4;
    public static final int NEWTWEETJOB_RECEIVED = 5;
    public static final int LOGIN_EXPIRED_RECEIVED = 6;

    /* System Notification Ids */
    public static final int NOTIFICATION_MESSAGE_SYSTEM = 100;
    /**
     * One status-bar notification id per message kind; notifying again with the same id replaces
     * the earlier notification, and the id is also the PendingIntent request code.
     */
    public static final int NOTIFICATION_MESSAGE_UPM = 101;
    public static final int NOTIFICATION_MESSAGE_COMMENT = 102;
    public static final int NOTIFICATION_MESSAGE_NEWCIRCLEJOB = 103;
    public static final int NOTIFICATION_MESSAGE_NEWTWEETJOB = 104;

    private final String TAG = LogUtils.makeLogTag(PushService.class);
    public static final String HOST_URL_PUSHMESSAGE = "https://www.app.example:8282/polling?type=comment,login_expired,circle_tweet_new,tweet_new,system";
    private static final String URL_API_MESSAGE = "https://www.app.example/api/1/message/";
    /**
     * Bundle keys: MSG carries a message's JSON and MSG_ID its id between the handlers.
     */
    private static final String MSG_ID = "msgid";
    private static final String MSG = "msg";
    private static final String COOKIE = "Cookie";

    /**
     * Reports mKeepRunning, which a connected start sets and which a stop, a missing cookie or a
     * login-expired message clears.
     */
    public boolean isPushServiceRunning() {
        return mKeepRunning;
    }

    /**
     * Set from the active network in onCreate and overwritten by the "connected" extra of each
     * start command; onStartPushService will not start while it is false.
     */
    private boolean isConnected = false;
    private boolean mKeepRunning = false;
    /**
     * Set when a poll ends with an exception and cleared after a normal finish or a missing
     * cookie; attemptWhenError reads it to decide whether to restart.
     */
    private boolean mThreadHasError = false;

    private SharedPreferences mPrefs;
    private Gson mGson;
    /**
     * Messages stored by a poll but not yet answered by MarkMessageSentTask, keyed by id.
     * parseMessage skips ids present here, so a message repeated before confirmation is not stored
     * or confirmed twice. It is a synchronized map because the poll thread adds entries and the
     * main thread removes them.
     */
    private Map<String, PushMessage> mPushMessages;

    private PushHandler mHandler;
    /**
     * Created along with the service instance, so it is bound to the main thread's looper and
     * MarkMessageSentTask is always started from the main thread.
     */
    private final HttpHandler mHttpHandler = new HttpHandler();
    /**
     * The current poll thread, or null when none runs. Clearing this field detaches a thread,
     * which also tells it not to restart itself.
     */
    private ReceiveThread mReceiveThread = null;
    private Timer mTimer = null;

    /**
     * Kept so onStopPushService can cancel the same repeating alarm that onStartPushService set.
     */
    private AlarmManager mPushServiceAm;
    private PendingIntent mPushServiceSender;
    /**
     * 10 * 1000 = 10,000 ms between alarm broadcasts.
     */
    private static final long SERVICE_RESTART_INTERVAL = 10 * 1000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour of Timer time without a completed poll before the
     * poll thread is stopped.
     */
    private static final long TIMEOUT_LENGTH = 60 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.LOGV(TAG, "Service on create");
        mHandler = new PushHandler();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mGson = new Gson();
        mPushMessages = Collections.synchronizedMap(new HashMap<String, PushMessage>());
        
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service counts as disconnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnectedOrConnecting();
        } else 
            isConnected = false; 
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent when it recreates the service, so such calls go
        // straight to the superclass.
        if (intent != null) {
            intent.getAction();
            String cmd = intent.getStringExtra("command");
            // Without the extra, the last known connectivity stays.
            isConnected = intent.getBooleanExtra("connected", isConnected);

            LogUtils.LOGV(TAG, "Service onStartCommand: " + cmd);

            if (CMDSTART.equals(cmd)) {
                onStartPushService();
            } else if (CMDSTOP.equals(cmd)) {
                onStopPushService();
            } else if (CMDRESTART.equals(cmd)) {
                restartPushService();
            } else if (CMDCLEAMMESSAGE.equals(cmd)) {
                mPushMessages.clear();
                PushMessage.deleteAll(this);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels the alarm and ends the poll and Timer threads, which are separate threads and
        // would otherwise keep running after the service is gone.
        onStopPushService();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    /********************************************************************/
    
    private class HttpHandler extends Handler {
        /**
         * The only code: its data holds a PushMessage that parseMessage serialized under MSG.
         */
        public static final int MESSAGE_MARK_SENT = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_MARK_SENT:
                    LogUtils.LOGV(TAG, "parseMessage: execute MarkMessageSentTask");
                    // From Honeycomb on, AsyncTask.execute runs tasks one after another, so the
                    // thread pool is used to confirm several messages at once.
                    if (Tools.hasHoneycomb()) {
                        new MarkMessageSentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGson.fromJson(msg.getData().getString(MSG), PushMessage.class));
                    } else {
                        new MarkMessageSentTask().execute(mGson.fromJson(msg.getData().getString(MSG), PushMessage.class));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Confirms one message to the server on a background thread, then updates the stored state and
     * hands the message to PushHandler on the main thread. pmsg is kept in a field so
     * onPostExecute, which receives only the result, can reach the message.
     */
    private class MarkMessageSentTask extends AsyncTask<PushMessage, Void, Boolean> {
        PushMessage pmsg;
        URL url;
        HttpURLConnection urlConnection;

        private final Exception mReason = null;

        protected Boolean doInBackground(PushMessage... params) {
            LogUtils.LOGV(TAG, "Mark message sent background" + params[0]);

            Boolean b;

            try {
                pmsg = params[0];
                // The URL is the message API base plus the id and "/mark/sent"; getResponseCode
                // sends the request, and only HTTP 200 counts as success.
                url = new URL(URL_API_MESSAGE + pmsg.getId() + "/mark/sent");
                urlConnection = (HttpURLConnection)url.openConnection();

                // Without a session cookie no request is made and the result is false.
                if (setCookieToHttpUrlConnection(urlConnection)) {
                    b = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } else {
                    b = false;
                }
            } catch (Exception e) {
                LogUtils.LOGV(TAG, "Mark message sent got Exception " + e.getMessage());
                b = false;
            } finally {
                // urlConnection is still null if building the URL or opening the connection
                // failed, so only an opened connection is released.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return b;
        }

        public void onPostExecute(Boolean isSuccess) {
            LogUtils.LOGV(TAG, "Mark message sent is " + isSuccess);
            if (isSuccess == false) {
                // Still "new" on the server: forgotten here, so that the next poll stores it again.
                mPushMessages.remove(pmsg.getId());
                PushMessage.delete(pmsg.getId(), PushService.this);
            } else {
                // The "sent" state must be recorded before notifying, because PushHandler counts
                // stored messages of the type in state "sent", so this message is included in the
                // title count.
                PushMessage.markMessageState(pmsg.getId(), "sent", PushService.this);
                mPushMessages.remove(pmsg.getId());

                LogUtils.LOGV(TAG, "MarkMessageSentTask: Handler send msg");
                Message msg = new Message();
                // Maps the server's type string to a PushHandler code. For example, "comment"
                // becomes COMMENTMESSAGE_RECEIVED (2), and an unknown type becomes
                // USELESSMESSAGE_RECEIVED.
                if (pmsg.getType().equals("system")) {
                    msg.what = SYSTEMMESSAGE_RECEIVED;
                } else if (pmsg.getType().equals("tweet_new")) {
                    msg.what = NEWTWEETJOB_RECEIVED;
                } else if (pmsg.getType().equals("upm")) {
                    msg.what = UPMMESSAGE_RECEIVED;
                } else if (pmsg.getType().equals("comment")) {
                    msg.what = COMMENTMESSAGE_RECEIVED;
                } else if (pmsg.getType().equals("circle_tweet_new")) {
                    msg.what = NEWCIRCLEJOB_RECEIVED;
                } else if (pmsg.getType().equals("login_expired")) {
                    msg.what = LOGIN_EXPIRED_RECEIVED;
                } else {
                    msg.what = USELESSMESSAGE_RECEIVED;
                }
                Bundle data = new Bundle();
                data.putString(MSG_ID, pmsg.getId());
                // The raw JSON line from the poll is forwarded so PushHandler can parse it into
                // the type-specific model.
                data.putString(MSG, pmsg.getJsonValue());
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Created in onCreate, so it runs on the main thread; it turns each confirmed message into a
     * status-bar notification, or into a logout when the login has expired.
     */
    private class PushHandler extends Handler {
        Random mRandom;
        NotificationManager mNotificationManager;

        public PushHandler() {
            mRandom = new Random();
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }

        private void notifyOnStatusBar(String title, String text, int notify_id, Intent notifyintent) {
            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = getString(R.string.app_name);
            long when = System.currentTimeMillis();

            Context context = getApplicationContext();
            // With FLAG_UPDATE_CURRENT, an existing PendingIntent with this request code gets the
            // new extras, so each notification kind keeps one intent that points at its latest
            // target.
            PendingIntent contentIntent = PendingIntent.getActivity(PushService.this, notify_id, notifyintent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText)
                    .setWhen(when).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).getNotification();
            // FLAG_INSISTENT repeats the notification sound until the user responds, and
            // FLAG_AUTO_CANCEL removes the notification when it is tapped.
            notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(notify_id, notification);
        }

        private void buildNotificationCompat(String title, String text, int notify_id, Intent notifyintent){
            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = getString(R.string.app_name);
            long when = System.currentTimeMillis();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(PushService.this)
                    .setLargeIcon(BitmapFactory.decodeResource(PushService.this.getResources(), icon))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(when)
                    .setAutoCancel(true)
                    .setTicker(tickerText)
                    .setLights(R.color.white, 300, 1000);

            PendingIntent contentIntent = PendingIntent.getActivity(PushService.this, notify_id, notifyintent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            mNotificationManager.notify(notify_id, builder.getNotification());
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtils.LOGV(TAG, "PushHandler: receive " + msg.what);
            switch (msg.what) {
                case SYSTEMMESSAGE_RECEIVED: {
                    SystemMessage thisMsg = mGson.fromJson(msg.getData().getString(MSG), SystemMessage.class);

                    // The title is a plural over the number of stored system messages in state
                    // "sent"; for example, three such messages select the plural form for 3. The
                    // text comes from the message just confirmed. A null or empty lookup posts
                    // nothing.
                    ArrayList<PushMessage> pmsgs_system = PushMessage.getMessageByType("system", "sent", PushService.this);

                    if (pmsgs_system != null && pmsgs_system.size() > 0) {
                        String title_tweet = getResources().getQuantityString(R.plurals.title_message_new_system, pmsgs_system.size(), pmsgs_system.size());

                        String text_tweet = thisMsg.getText();

                        Intent notificationIntent_system = new Intent(PushService.this, MessageActivity.class);

                        notificationIntent_system.setAction("com.zenrivex.android.action.systemmessage");

                        notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_SYSTEM, notificationIntent_system);

                    }
                    break;
                }
                case UPMMESSAGE_RECEIVED: {
                    UPMMessage upm = mGson.fromJson(msg.getData().getString(MSG), UPMMessage.class);

                    ArrayList<PushMessage> pmsgs_upm = PushMessage.getMessageByType("upm", "sent", PushService.this);

                    if (pmsgs_upm != null && pmsgs_upm.size() > 0) {
                        String title_tweet = getResources().getQuantityString(R.plurals.title_message_new_upm, pmsgs_upm.size(), pmsgs_upm.size());

                        // The text reads "<sender nickname> : <text>".
                        String text_tweet = upm.getFrom_user().getNickname() + " : " + upm.getText();

                        Intent notificationIntent_system = new Intent(PushService.this, MessageActivity.class);

                        notificationIntent_system.setAction("com.zenrivex.android.action.upm");

                        notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_UPM, notificationIntent_system);

                    }
                    break;
                }
                case COMMENTMESSAGE_RECEIVED: {
                    CommentMessage comment = mGson.fromJson(msg.getData().getString(MSG), CommentMessage.class);

                    ArrayList<PushMessage> pmsgs_comment = PushMessage.getMessageByType("comment", "sent", PushService.this);

                    if (pmsgs_comment != null && pmsgs_comment.size() > 0) {
                        String title_tweet = getResources().getQuantityString(R.plurals.title_message_new_comment, pmsgs_comment.size(), pmsgs_comment.size());

                        String text_tweet = comment.getComment().getUser().getNickname() + " : " + comment.getComment().getContent();

                        // With exactly one stored sent comment, the notification opens the job
                        // page directly and passes the message id, plus the comment's parent id as
                        // "jobid", in a "value" bundle. With more, it opens MessageActivity, where
                        // the action selects the comment list.
                        if (pmsgs_comment.size() == 1) {
                            Intent notificationIntent_comment = new Intent(PushService.this, JobDetailActivity.class);
                            Bundle commentbundle = new Bundle();
                            commentbundle.putString("msgtype", "comment");
                            commentbundle.putString("msgid", msg.getData().getString("msgid"));
                            commentbundle.putString("jobid", comment.getComment().getParent().getId());
                            notificationIntent_comment.putExtra("value", commentbundle);

                            notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_COMMENT, notificationIntent_comment);
                        }else{
                            Intent notificationIntent_tweet = new Intent(PushService.this, MessageActivity.class);

                            notificationIntent_tweet.setAction("com.zenrivex.android.action.comment");

                            notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_COMMENT, notificationIntent_tweet);
                        }

                    }
                    break;
                }
                case NEWCIRCLEJOB_RECEIVED: {
                    NewCircleTweetMessage newcirclejob= mGson.fromJson(msg.getData().getString(MSG), NewCircleTweetMessage.class);

                    ArrayList<PushMessage> pmsgs_circle = PushMessage.getMessageByType("circle_tweet_new", "sent", PushService.this);

                    if (pmsgs_circle != null && pmsgs_circle.size() > 0) {
                        String title_tweet = getResources().getQuantityString(R.plurals.title_message_new_circlejob, pmsgs_circle.size(), pmsgs_circle.size());

                        String text_tweet =Tools.getStringWithoutHtmlATag(newcirclejob.getTweet().getCompany() + ": " +newcirclejob.getTweet().getContent());

                        // The same one-versus-many choice as for comments, with the tweet's own id
                        // as "jobid".
                        if (pmsgs_circle.size() == 1) {
                            Intent notificationIntent_circle_tweet= new Intent(PushService.this, JobDetailActivity.class);

                            Bundle newcirclejobbundle= new Bundle();
                            newcirclejobbundle.putString("msgtype", "circle_tweet_new");
                            newcirclejobbundle.putString("msgid", msg.getData().getString("msgid"));
                            newcirclejobbundle.putString("jobid", newcirclejob.getTweet().getId());
                            notificationIntent_circle_tweet.putExtra("value", newcirclejobbundle);

                            notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_NEWCIRCLEJOB, notificationIntent_circle_tweet);
                        }else{
                            Intent notificationIntent_tweet = new Intent(PushService.this, MessageActivity.class);

                            notificationIntent_tweet.setAction("com.zenrivex.android.action.circle_tweet_new");

                            notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_NEWCIRCLEJOB, notificationIntent_tweet);
                        }
                    }
                    break;
                }
                case NEWTWEETJOB_RECEIVED: {
                    NewTweetMessage newjob = mGson.fromJson(msg.getData().getString(MSG), NewTweetMessage.class);

                    ArrayList<PushMessage> pmsgs_tweet = PushMessage.getMessageByType("tweet_new", "sent", PushService.this);

                    if (pmsgs_tweet != null && pmsgs_tweet.size() > 0) {
                        String title_tweet = getResources().getQuantityString(R.plurals.title_message_new_tweetjob, pmsgs_tweet.size(), pmsgs_tweet.size());

                        String text_tweet = Tools.getStringWithoutHtmlATag(newjob.getTweet().getContent());

                        if (pmsgs_tweet.size() == 1) {
                            Intent notificationIntent_tweet = new Intent(PushService.this, JobDetailActivity.class);

                            Bundle newjobbundle = new Bundle();
                            newjobbundle.putString("msgtype", "tweet_new");
                            newjobbundle.putString("msgid", msg.getData().getString("msgid"));
                            newjobbundle.putString("jobid", newjob.getTweet().getId());
                            notificationIntent_tweet.putExtra("value", newjobbundle);

                            notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_NEWTWEETJOB, notificationIntent_tweet);
                        }else{
                            Intent notificationIntent_tweet = new Intent(PushService.this, MessageActivity.class);

                            notificationIntent_tweet.setAction("com.zenrivex.android.action.tweet_new");

                            notifyOnStatusBar(title_tweet, text_tweet, NOTIFICATION_MESSAGE_NEWTWEETJOB, notificationIntent_tweet);
                        }
                    }
                    break;
                }
                case LOGIN_EXPIRED_RECEIVED: {
                    String title_login = getResources().getString(R.string.title_message_login_expired);

                    String text_login = getResources().getString(R.string.message_login_expired);

                    // Only if deleting all stored messages succeeds does it clear every default
                    // preference, which also drops the session cookie flag so later polls find no
                    // cookie. It then broadcasts a logout and posts a notification that opens
                    // LoginActivity in a new task.
                    if (PushMessage.deleteAll(PushService.this)) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.clear();
                        editor.commit();

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenrivex.www.ACTION_LOGOUT");
                        sendBroadcast(broadcastIntent);

                        Intent notificationIntent_login = new Intent(PushService.this, LoginActivity.class);
                        notificationIntent_login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyOnStatusBar(title_login, text_login, NOTIFICATION_MESSAGE_NEWCIRCLEJOB, notificationIntent_login);

                        // This clears mKeepRunning and cancels the alarm, so no restart follows.
                        onStopPushService();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Performs a single long poll: one HTTP request whose response lines are parsed as push
     * messages, after which the thread detaches itself. Polling again needs another
     * startReceiveThread call.
     */
    private class ReceiveThread extends Thread {
        URL url;
        HttpURLConnection urlConnection;
        InputStream in;
        BufferedReader reader;
        Gson gson = new Gson();

        public ReceiveThread() {

        }

        @Override
        public void interrupt() {
            LogUtils.LOGV(TAG, "ReceiveThread interrupt()");

            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                    urlConnection = null;
                    if (in != null) {
                        in.close();
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LogUtils.LOGV(TAG, "ReceiveThread HttpURLConnection disconnect()");
            }

            super.interrupt();
        }

        public void run() {
            LogUtils.LOGV(TAG, "ReceiveThread run");
            try {
                url = new URL(HOST_URL_PUSHMESSAGE);
                urlConnection = (HttpURLConnection)url.openConnection();

                // Without a session cookie the whole service stops and the error flag is cleared,
                // so attemptWhenError does not restart it.
                if (setCookieToHttpUrlConnection(urlConnection)) {
                    urlConnection.setRequestProperty("Connection", "keep-alive");

                    in = (InputStream)urlConnection.getContent();

                    if (in != null) {
                        reader = new BufferedReader(new InputStreamReader(in));
                        parseMessage(reader);
                        LogUtils.LOGV(TAG, "Service parseMessage done");
                        in.close();
                        reader.close();
                    } else {

                        LogUtils.LOGV(TAG, "Service parseMessage  == null");
                    }

                    // On a normal end, the thread detaches itself through stopReceiveThread, so
                    // the next start command opens a new poll. It also resets the Timer, so the
                    // one-hour timeout counts from the last completed poll.
                    mThreadHasError = false;
                    stopReceiveThread();
                    mTimer.reset();
                } else {
                    LogUtils.LOGV(TAG, "No Cookie");
                    onStopPushService();
                    mThreadHasError = false;
                }
            } catch (MalformedURLException e) {
                LogUtils.LOGV(TAG, "ReceiveThread: " + e.toString());
                mThreadHasError = true;
            } catch (IOException e) {
                LogUtils.LOGV(TAG, "ReceiveThread: " + e.toString());
                mThreadHasError = true;
            } catch (Exception e) {
                LogUtils.LOGV(TAG, "ReceiveThread: " + e.toString());
                mThreadHasError = true;
            } finally {
                // Runs on every exit path; only the exception branches leave mThreadHasError true.
                attemptWhenError();
            }
        }

        /**
         * 检查是否出错，并尝试恢复服务
         */
        private synchronized void attemptWhenError() {
            // Restarts only if the poll failed, the service should still run, and this thread is
            // still the current one. A thread already detached by a stop or by the Timer therefore
            // ends without bringing the service back.
            if (mThreadHasError && mKeepRunning && mReceiveThread == this) {
                restartPushService();
            }
        }

        /**
         * Reads one JSON PushMessage per line and keeps the raw line as its JSON value. A message
         * is queued for confirmation only when its id is not pending and PushMessage.create
         * reports success. Reading ends at end of stream or at an empty line, when no more input
         * is ready without blocking, or once the service is stopped. For example, if two lines
         * arrive in one chunk, both are handled before ready() turns false.
         */
        private void parseMessage(BufferedReader reader) throws IOException {
            String line;
            do {
                line = reader.readLine();
                LogUtils.LOGV(TAG, "parseMessage: " + line);
                if (line == null || line.length() == 0)
                    break;

                PushMessage pmsg = gson.fromJson(line, PushMessage.class);
                pmsg.setJsonValue(line);
                if (!mPushMessages.containsKey(pmsg.getId()) && PushMessage.create(pmsg, PushService.this)) {
                    mPushMessages.put(pmsg.getId(), pmsg);

                    LogUtils.LOGV(TAG, "parseMessage: execute MarkMessageSentTask");
                    Message msg = new Message();
                    msg.what = HttpHandler.MESSAGE_MARK_SENT;
                    Bundle bundle = new Bundle();
                    bundle.putString(MSG, gson.toJson(pmsg, PushMessage.class));
                    msg.setData(bundle);
                    // The confirmation request is started from the main thread's handler, not from
                    // this poll thread.
                    mHttpHandler.sendMessage(msg);
                }
                if (!reader.ready())
                    break;

                if (!mKeepRunning)
                    break;
            } while (line.length() > 0);
            reader.close();
        }
    }

    private void notifyChange(String what, String msg) {
        Intent intent = new Intent(what);
        intent.putExtra(MSG, msg);
        sendBroadcast(intent);
    }

    /**
     * With no connection it only stops any poll. On the first connected start it sets mKeepRunning
     * and starts the poll, the Timer and the repeating alarm. On later connected starts it only
     * opens a new poll if none is active, which is how repeated start commands keep polling.
     */
    private synchronized void onStartPushService() {
        if (isConnected) {
            if (mKeepRunning == false) {
                mKeepRunning = true;

                startReceiveThread();

                startTimer();

                Intent in = new Intent(this, AlarmReceiver.class);
                in.setAction(ACTION_ALARM_RECEIVE);
                mPushServiceSender = PendingIntent.getBroadcast(this, 0, in, 0);
                long firstime = SystemClock.elapsedRealtime();
                mPushServiceAm = (AlarmManager)this.getSystemService(ALARM_SERVICE);
                // ELAPSED_REALTIME_WAKEUP wakes the device; the first broadcast is due now, then
                // one follows every 10,000 ms.
                mPushServiceAm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, SERVICE_RESTART_INTERVAL, mPushServiceSender);

                LogUtils.LOGV(TAG, "PushService start()");
            } else {
                startReceiveThread();
                LogUtils.LOGV(TAG, "PushService already started");
            }
        } else {
            stopReceiveThread();

            LogUtils.LOGV(TAG, "No Connection , PushService can`t start");
        }
    }

    /**
     * Does nothing unless running. It clears mKeepRunning first, so a failing poll thread sees the
     * stop and does not restart, and then ends the poll and Timer threads.
     */
    private synchronized void onStopPushService() {
        if (mKeepRunning) {
            mKeepRunning = false;

            stopReceiveThread();

            stopTimer();

            // Every start that sets mKeepRunning also sets the alarm manager and sender, so both
            // are non-null here.
            mPushServiceAm.cancel(mPushServiceSender);

            LogUtils.LOGV(TAG, "PushService stop()");
        } else {
            LogUtils.LOGV(TAG, "PushService is not running");
        }
    }

    /**
     * 开启接收线程
     */
    public synchronized void startReceiveThread() {
        // At most one poll thread exists; a call made while one runs is ignored.
        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread();
            mReceiveThread.start();
            LogUtils.LOGV(TAG, "Receive Thread start()");
        } else {
            LogUtils.LOGV(TAG, "Receive Thread already start()");
        }
    }

    /**
     * 停止接收线程
     */
    public synchronized void stopReceiveThread() {
        if (mReceiveThread != null) {
            // The field is cleared before interrupting, so the stopping thread's attemptWhenError
            // sees it is no longer current and does not restart.
            ReceiveThread moribund = mReceiveThread;
            mReceiveThread = null;
            moribund.interrupt();
            LogUtils.LOGV(TAG, "Receive Thread stop()");
        } else {
            LogUtils.LOGV(TAG, "Receive Thread already stop()");
        }
    }

    /**
     * 重启PushService与ReceiveThread
     */
    public synchronized void restartPushService() {
        LogUtils.LOGV(TAG, "PushService restart()");
        // The stop must come first: while mKeepRunning is true, onStartPushService only opens a
        // poll, so stopping is what also renews the Timer and the alarm.
        onStopPushService();
        onStartPushService();
    }

    /**
     * 重启ReceiveThread
     */
    public synchronized void restartReceiveThread() {
        LogUtils.LOGV(TAG, "ReceiveThread restart()");
        // The current poll must be detached first, because startReceiveThread ignores calls while
        // a thread is recorded.
        stopReceiveThread();

        startReceiveThread();
    }

    /**
     * 设置cookie信息
     * 
     * @param conn
     */
    private boolean setCookieToHttpUrlConnection(HttpURLConnection conn) {
        boolean found = false;
        String cookie_string;

        // Only the "got_session_cookie" flag is checked; the header then carries whatever the
        // stored "cookie_string" value is.
        if (mPrefs.getBoolean("got_session_cookie", false)) {
            cookie_string = getCookieString();
            conn.setRequestProperty(COOKIE, cookie_string);
            found = true;
        }

        return found;

    }

    /**
     * 检索保存在共享首选项中的cookie信息
     * 
     * @return cookie信息字符串
     */
    public String getCookieString() {
        // Returns the stored cookie string, or null when none is saved.
        if (mPrefs.getString("cookie_string", null) != null) {
            return mPrefs.getString("cookie_string", null);
        } else
            return null;
    }
/********************************************************************/
    
    /**
     * 开启计时器
     */
    public synchronized void startTimer() {
        // Only one Timer exists while the service runs.
        if (mTimer == null) {
            mTimer = new Timer(TIMEOUT_LENGTH);
            mTimer.start();
            LogUtils.LOGV(TAG, "Timer start()");
        } else
            LogUtils.LOGV(TAG, "Timer already start()");

    }

    /**
     * 停止计时器
     */
    public synchronized void stopTimer() {
        if (mTimer != null) {
            Timer moribund = mTimer;
            mTimer = null;
            // Interrupting wakes the Timer from its sleep, and its run then returns.
            moribund.interrupt();

            mTimer = null;
            LogUtils.LOGV(TAG, "Timer stop()");
        } else
            LogUtils.LOGV(TAG, "Timer already stop()");
    }

    /**
     * 计时器类,超时后停止接收线程
     */
    class Timer extends Thread {
        /**
         * m_length is the timeout, m_elapsed the time counted so far and m_rate the tick, all in
         * milliseconds.
         */
        private final long m_length;
        private long m_elapsed;
        protected long m_rate = 1 * 1000;

        public Timer(long length) {
            m_length = length;
            m_elapsed = 0;
        }

        /**
         * Synchronized with the tick update in run, so a reset from the poll thread cannot be lost
         * between the read and the write of m_elapsed.
         */
        public synchronized void reset() {
            m_elapsed = 0;
        }

        /**
         * Counts time in ticks of m_rate (1,000 ms), not by the clock, so time spent outside the
         * sleep is not added. Against 3,600,000 ms the check is strictly greater-than, so timeout
         * fires on the 3,601st tick and the count starts over.
         */
        public void run() {
            while (true) {
                try {
                    sleep(m_rate);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    m_elapsed += m_rate;
                    if (m_elapsed > m_length) {
                        timeout();
                    }
                }
            }
        }

        /**
         * Only stops the current poll; the Timer keeps running. Because stopReceiveThread detaches
         * the thread before interrupting it, the thread does not restart itself, and polling
         * resumes with the next start command.
         */
        public void timeout() {
            LogUtils.LOGV(TAG, "Timer trigger , restart receive thread");
            stopReceiveThread();

            reset();
        }
    }
}
