/*
 * Builds the list of UI message objects for one message type from locally stored push messages
 * rather than from the network. On a worker thread it reads the stored rows through PushMessage
 * and turns each row's JSON into the model class that matches its type string. It then copies the
 * row's state onto the result. Any exception abandons the whole list, returns null, and is kept
 * for a toast in deliverResult on the UI thread. Loads are forced on start when content changed or
 * mMsgs holds no list, and a reset cancels work and clears it.
 */
package com.zenrivex.android.loader;

import static com.zenrivex.android.util.LogUtils.LOGV;
import static com.zenrivex.android.util.LogUtils.makeLogTag;
import static com.zenrivex.android.util.NotificationsUtil.ToastReasonForFailure;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zenrivex.android.model.CommentMessage;
import com.zenrivex.android.model.NewCircleTweetMessage;
import com.zenrivex.android.model.NewTweetMessage;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.model.SystemMessage;

import java.util.ArrayList;

public class MessagesLoader extends AsyncTaskLoader<ArrayList<Object>> {

    private static final String TAG = makeLogTag(MessagesLoader.class);
    /**
     * One Gson instance is reused for every row of every load.
     */
    private final Gson mGson = new Gson();
    private final Context mContext;
    String mMsgType;
    ArrayList<Object> mMsgs;
    private Exception mException;

    public MessagesLoader(Context context, Bundle bundle) {
        super(context);
        mContext = context;
        // Without a Bundle the type is null, and it is passed on to getMessageByType as is.
        if(bundle != null){
            mMsgType = bundle.getString("msg_type");
        }else
            mMsgType = null;
    }

    /** Runs on a worker thread */
    @Override
    public ArrayList<Object> loadInBackground() {
        LOGV(TAG, "loadInBackground");
        mException = null;
        ArrayList<Object> msgs = null;
        try {
            msgs = new ArrayList<Object>();
            ArrayList<PushMessage> pushmessages = PushMessage.getMessageByType(mMsgType, null, mContext);
            for (PushMessage m : pushmessages) {
                // Rows are dispatched on their stored type. A type that matches none of the four
                // strings is skipped, and a null type throws, which fails the whole load.
                if (m.getType().equals("tweet_new")) {
                    NewTweetMessage ntmsg = mGson.fromJson(m.getJsonValue(),
                            NewTweetMessage.class);
                    // The row's state is applied after JSON parsing, so it is the value set last.
                    ntmsg.setState(m.getState());
                    msgs.add(ntmsg);
                } else if (m.getType().equals("circle_tweet_new")) {
                    NewCircleTweetMessage nctmsg = mGson.fromJson(m.getJsonValue(),
                            NewCircleTweetMessage.class);
                    nctmsg.setState(m.getState());
                    msgs.add(nctmsg);
                } else if (m.getType().equals("comment")) {
                    CommentMessage cmsg = mGson.fromJson(m.getJsonValue(), CommentMessage.class);
                    cmsg.setState(m.getState());
                    msgs.add(cmsg);
                } else if (m.getType().equals("system")) {
                    SystemMessage smsg = mGson.fromJson(m.getJsonValue(), SystemMessage.class);
                    smsg.setState(m.getState());
                    msgs.add(smsg);
                }
            }
        } catch (Exception e) {
            mException = e;
            // Discards the messages already converted, so a single bad row yields no list at all.
            return null;
        }
        return msgs;
    }

    /**
     * Runs on the UI thread
     */
    @Override
    public void deliverResult(ArrayList<Object> msgs) {
        LOGV(TAG, "deliverResult");
        // The toast is shown here because this method runs on the UI thread, while the failure
        // happened on the worker thread.
        if (mException != null) {
            ToastReasonForFailure(getContext(), mException);
        }

        if (isReset()) {
            if (msgs != null) {
                onReleaseResources(msgs);
            }
        }

        if (isStarted()) {
            super.deliverResult(msgs);
        }
    }

    @Override
    protected void onStartLoading() {
        LOGV(TAG, "onStartLoading");
        if (mMsgs != null) {
            deliverResult(mMsgs);
        }
        if (takeContentChanged() || mMsgs == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        LOGV(TAG, "onStopLoading");
        cancelLoad();
    }

    @Override
    public void onCanceled(ArrayList<Object> msgs) {
        LOGV(TAG, "onCanceled");
        super.onCanceled(msgs);
        onReleaseResources(msgs);
    }

    @Override
    protected void onReset() {
        LOGV(TAG, "onReset");
        super.onReset();

        onStopLoading();

        if (mMsgs != null) {
            onReleaseResources(mMsgs);
            mMsgs = null;
        }
    }

    protected void onReleaseResources(ArrayList<Object> jobs) {
        // For a simple list, there's nothing to release. For something like a Cursor, we
        // would close it here.
    }

}
