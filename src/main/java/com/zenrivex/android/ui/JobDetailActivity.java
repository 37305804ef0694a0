/*
 * Shows one job with its comment thread and circle companies, and lets the user post a comment.
 * handleIntent reads the "value" bundle and either hands the job straight to JobDetailFragment or
 * posts a code to HttpHandler. Each code starts one of four AsyncTasks, first cancelling any task
 * of the same kind. The tasks read mCurrentId, mMessageId and mEditText from the activity, then
 * update the fragment and hide the action bar spinner in onPostExecute. A successful job fetch
 * posts the circle-company fetch, and onDestroy cancels whatever is still held.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.error.ZenrivexInputEmptyError;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class JobDetailActivity extends BaseSlideFragmentActivity {
    private static final String TAG = "com.zenrivex.android.jobdetail";
    private final Gson mGson = new Gson();
    /**
     * Created with the no-argument Handler constructor while the activity is built, so its
     * messages, and the tasks they start, run on the thread that built it.
     */
    private final HttpHandler mHandler = new HttpHandler();
    /**
     * Each task field holds at most one task of its kind. The handler cancels and replaces it on a
     * new request, and cancelAllTasks clears it.
     */
    private AddCommentTask mAddCommentTask = null;
    private GetJobByIdTask mGetJobByIdTask = null;
    private MarkCommentMessageTask mMarkCommentMessageTask = null;
    private GetCircleCompanyInfoTask mGetCircleCompanyInfoTask = null;
    private EditText mEditText;
    private TextView mSend;
    /**
     * Job id used by every server call here. It comes from "id" in the plain case or from "jobid"
     * when opened from a message.
     */
    private String mCurrentId;
    /**
     * Set only on the message path. handleIntent never clears it, so a later plain intent keeps
     * the old value. When non-null, it changes Up navigation and is the id sent by the mark-read
     * task.
     */
    private String mMessageId;
    private JobDetailFragment mDetailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobdetail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The detail fragment comes from the layout under android.R.id.list. It is dereferenced
        // right away, so the layout must contain it.
        mDetailFragment = (JobDetailFragment)getSupportFragmentManager().findFragmentById(android.R.id.list);
        mEditText = (EditText) findViewById(R.id.comment_edit);
        mSend = (TextView)findViewById(R.id.comment_send);
        // A tap goes through the handler rather than starting a task directly. A second tap then
        // cancels the first add-comment task, so only the newer task reaches onPostExecute.
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.sendEmptyMessage(HttpHandler.MESSAGE_ADD_COMMENT);
            }
        });
        // The list starts in its loading state until content arrives from the bundle or a task.
        mDetailFragment.setListShown(false);
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        Tools.debugLog(TAG, "onDestroy()");
        // Cancelled tasks skip onPostExecute, so no toast or fragment update reaches a destroyed
        // screen. Tasks still running when the screen only stops go on and finish.
        cancelAllTasks();
        super.onDestroy();
    }

    /**
     * cancel(true) interrupts the background thread, and a cancelled task never runs
     * onPostExecute. Nulling each field lets the next handler message start from a fresh task.
     */
    private void cancelAllTasks() {
        if (mAddCommentTask != null) {
            mAddCommentTask.cancel(true);
            mAddCommentTask = null;
        }
        if (mMarkCommentMessageTask != null) {
            mMarkCommentMessageTask.cancel(true);
            mMarkCommentMessageTask = null;
        }
        if (mGetJobByIdTask != null) {
            mGetJobByIdTask.cancel(true);
            mGetJobByIdTask = null;
        }
        if (mGetCircleCompanyInfoTask != null) {
            mGetCircleCompanyInfoTask.cancel(true);
            mGetCircleCompanyInfoTask = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Needs a non-null "value" bundle. There are three paths. With no "msgtype" and "from_star"
     * false, the job JSON is parsed locally. With "from_star" true, the job is fetched by id. With
     * "msgtype" present, the message is marked read and the job is fetched.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra("value");
        if (bundle.getString("msgtype") == null) {
            Tools.debugLog(TAG, "job " + bundle.getString("job"));
            mCurrentId = bundle.getString("id");
            boolean fromStar = bundle.getBoolean("from_star", false);
            if (fromStar != true) {
                // The job is taken from the bundle's JSON as it stands; no server fetch is made
                // for it on this path.
                mDetailFragment.setCurrentJob(mGson.fromJson(bundle.getString("job"), Job.class));
                boolean iscircle = bundle.getBoolean("iscirclejob", false);
                if (iscircle) {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Company objects rather than plain maps.
                    Type type = new TypeToken<ArrayList<Company>>(){}.getType();
                    ArrayList<Company> companies = mGson.fromJson(bundle.getString("companies"), type);
                    mDetailFragment.setCircleCompany(companies);
                }
                else {
                    // Circle companies were not passed in, so they are loaded from the server
                    // using mCurrentId.
                    mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_CIRCLECOMPANY_BYID);
                }
            }
            else {
                // Only the id is trusted here. GetJobByIdTask loads the job and then posts the
                // company fetch itself.
                mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_JOB_BYID);
            }
        }
        else {
            // read current job via id
            mMessageId = bundle.getString("msgid");
            mCurrentId = bundle.getString("jobid");
            // Both codes are queued in this order, so the mark-read task is created before the job
            // fetch. Each has its own task field, so neither cancels the other.
            mHandler.sendEmptyMessage(HttpHandler.MESSAGE_MARKREAD_COMMENT_MESSAGE);
            mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_JOB_BYID);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // When opened from a message, Up goes to HomeActivity. CLEAR_TOP with SINGLE_TOP
                // reuses an existing HomeActivity and removes the activities above it instead of
                // stacking a new copy. Otherwise the screen just finishes.
                if (mMessageId != null) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    finish();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Maps each code to a task type. Starting tasks from handleMessage keeps every creation and
     * cancellation on the handler's thread, which is the same thread that reads and writes the
     * task fields in cancelAllTasks.
     */
    private class HttpHandler extends Handler {
        public static final int MESSAGE_ADD_COMMENT = 0;
        public static final int MESSAGE_MARKREAD_COMMENT_MESSAGE = 1;
        public static final int MESSAGE_GET_JOB_BYID = 2;
        public static final int MESSAGE_GET_CIRCLECOMPANY_BYID = 3;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_ADD_COMMENT:
                    if ( mAddCommentTask != null ) {
                        mAddCommentTask.cancel(true);
                        mAddCommentTask = null;
                    }
                    mAddCommentTask = new AddCommentTask();
                    Tools.executeTask(mAddCommentTask);
                    break;
                case MESSAGE_MARKREAD_COMMENT_MESSAGE:
                    if ( mMarkCommentMessageTask != null ) {
                        mMarkCommentMessageTask.cancel(true);
                        mMarkCommentMessageTask = null;
                    }
                    mMarkCommentMessageTask = new MarkCommentMessageTask();
                    Tools.executeTask(mMarkCommentMessageTask);
                    break;
                case MESSAGE_GET_JOB_BYID:
                    if ( mGetJobByIdTask != null ) {
                        mGetJobByIdTask.cancel(true);
                        mGetJobByIdTask = null;
                    }
                    mGetJobByIdTask = new GetJobByIdTask();
                    Tools.executeTask(mGetJobByIdTask);
                    break;
                case MESSAGE_GET_CIRCLECOMPANY_BYID:
                    if ( mGetCircleCompanyInfoTask != null ) {
                        mGetCircleCompanyInfoTask.cancel(true);
                        mGetCircleCompanyInfoTask = null;
                    }
                    mGetCircleCompanyInfoTask = new GetCircleCompanyInfoTask();
                    Tools.executeTask(mGetCircleCompanyInfoTask);
                    break;
            }
        }
    };

    /**
     * Posts the trimmed text of the comment box against mCurrentId. It reports success only when
     * the API returns true, and otherwise keeps the exception for the failure toast.
     */
    private class AddCommentTask extends AsyncTask<Void, Void, Boolean> {
        private Exception mReason = null;

        @Override
        public void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            try {
                // Blank or whitespace-only input fails with ZenrivexInputEmptyError. The request is
                // never sent, and the error is shown through the usual failure toast.
                if (mEditText.getText().toString().trim().equals("")) {
                    mReason = new ZenrivexInputEmptyError();
                    throw mReason;
                }
                ZenrivexApplication app = (ZenrivexApplication)getApplication();
                // The text is read and trimmed again here, so the value sent matches the one that
                // passed the emptiness check, without the surrounding spaces.
                isSuccess = app.getHttpApi().addComment(
                        mCurrentId, mEditText.getText().toString().trim());
            } catch (Exception e) {
                mReason = e;
                isSuccess = false;
            }
            return isSuccess;
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {
            if (JobDetailActivity.this != null) {
                if (isSuccess) {
                    Tools.debugLog(TAG, "Comment is " + isSuccess);
                    // The box is cleared and comments are refreshed only on success. On failure
                    // the typed text stays, so the user can resend it.
                    mEditText.setText("");
                    Toast.makeText(JobDetailActivity.this,
                            getString(R.string.comment_job_success), Toast.LENGTH_SHORT).show();
                    mDetailFragment.refreshComments();
                } else {
                    NotificationsUtil.ToastReasonForFailure(JobDetailActivity.this, mReason);
                }
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    /**
     * Tells the server the message is read. The local PushMessage state changes only after the
     * server accepts the change.
     */
    private class MarkCommentMessageTask extends AsyncTask<Void, Void, Boolean> {
        private Exception mReason = null;

        @Override
        public void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            try {
                ZenrivexApplication app = (ZenrivexApplication)getApplication();
                isSuccess = app.getHttpApi().markMessageState(mMessageId, "read");
            } catch (Exception e) {
                mReason = e;
                isSuccess = false;
            }
            return isSuccess;
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {
            if (JobDetailActivity.this != null) {
                if (isSuccess) {
                    Tools.debugLog(TAG, "Read Comment Message is " + isSuccess);
                    // Runs only when the server returned true. A failed call leaves the local copy
                    // unread, so the two stay in step.
                    PushMessage.markMessageState(mMessageId, "read", JobDetailActivity.this);
                } else {
                    NotificationsUtil.ToastReasonForFailure(JobDetailActivity.this, mReason);
                }
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    /**
     * Loads the job for mCurrentId. Success means no exception was thrown, so a null job still
     * counts as success and is handled in onPostExecute.
     */
    private class GetJobByIdTask extends AsyncTask<Void, Void, Boolean> {
        private Exception mReason = null;
        private Job job = null;
        @Override
        public void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            try {
                ZenrivexApplication app = (ZenrivexApplication)getApplication();
                job = app.getHttpApi().getJobById(mCurrentId);
                isSuccess = true;
            } catch (Exception e) {
                mReason = e;
                isSuccess = false;
            }
            return isSuccess;
        }

        @Override
        public void onPostExecute(Boolean issuccess) {
            if (JobDetailActivity.this != null) {
                if (! issuccess) {
                    NotificationsUtil.ToastReasonForFailure(JobDetailActivity.this, mReason);
                }
                else {
                    if (job != null) {
                        // Sets the job first, then builds the profile layout, then refreshes
                        // comments and the favourite state. Each refresh reads the job that was
                        // just set.
                        Tools.debugLog(TAG, "GetJobByIdTask is done: " + job.getId());
                        mDetailFragment.setCurrentJob(job);
                        mDetailFragment.initProfileLayout();
                        mDetailFragment.refreshComments();
                        mDetailFragment.refreshFavourite();
                        // Companies are requested only once a real job has loaded. This covers the
                        // star path and the message path, since neither posts this code itself.
                        mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_CIRCLECOMPANY_BYID);
                    }
                    else {
                        // A successful call with no job shows the empty-job text instead of
                        // content, and no company fetch follows.
                        mDetailFragment.setEmptyText(getString(R.string.empty_job));
                    }
                }
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    /**
     * Loads the circle companies for mCurrentId. A null list leaves the fragment unchanged, while
     * a thrown exception shows the failure toast.
     */
    private class GetCircleCompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private Exception mReason = null;
        private ArrayList<Company> companies = null;
        @Override
        public void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            try {
                ZenrivexApplication app = (ZenrivexApplication)getApplication();
                companies = app.getHttpApi().getCircleCompanyInfoByJobId(mCurrentId);
                isSuccess = true;
            } catch (Exception e) {
                mReason = e;
                isSuccess = false;
            }
            return isSuccess;
        }

        @Override
        public void onPostExecute(Boolean issuccess) {
            if (JobDetailActivity.this != null) {
                if (! issuccess) {
                    NotificationsUtil.ToastReasonForFailure(JobDetailActivity.this, mReason);
                }
                else {
                    if (companies != null) {
                        mDetailFragment.setCircleCompany(companies);
                        // The layout is rebuilt after the companies are set, because
                        // initProfileLayout renders from the fragment's current job and company
                        // data.
                        mDetailFragment.initProfileLayout();
                    }
                }
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }
}
