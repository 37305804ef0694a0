/*
 * Runs a job search by name through the application's HTTP API on a worker thread, and caches the
 * delivered result in mJobs. The query and a paging time are read from the Bundle once, so each
 * instance always repeats one search. A failed call returns null and leaves its exception for
 * deliverResult to toast. Starting redelivers a cached result and forces a new search only when
 * content changed or no result is cached.
 */
package com.zenrivex.android.loader;

import static com.zenrivex.android.util.LogUtils.LOGV;
import static com.zenrivex.android.util.LogUtils.makeLogTag;
import static com.zenrivex.android.util.NotificationsUtil.ToastReasonForFailure;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.JobSearchResult;
import com.zenrivex.android.util.TimeUtil;

/**
 * This is the Loader of job searching results.
 */
public class SearchJobsLoader extends AsyncTaskLoader<JobSearchResult> {

    private static final String TAG = makeLogTag(SearchJobsLoader.class);
    private final ZenrivexApplication mApp;
    private JobSearchResult mJobs;
    private Exception mException;
    /**
     * The constructor overwrites this initializer, and it may store null when the Bundle lacks a
     * query key.
     */
    private String mQuery = "";
    private long mLastUpdateTime;
    private long mLastItemTime;

    public SearchJobsLoader(Context context, Bundle extras) {
        super(context);
        mApp = (ZenrivexApplication) context.getApplicationContext();
        if(extras!=null){
            mQuery = extras.getString("query");
            // A missing time key defaults to the current UTC time, the same value used when there
            // is no Bundle.
            mLastItemTime = extras.getLong("time", TimeUtil.getCurrentUTCTime());
        }else{
            mQuery = "";
            mLastItemTime = TimeUtil.getCurrentUTCTime();
        }
    }

    /** Runs on a worker thread */
    @Override
    public JobSearchResult loadInBackground() {
        LOGV(TAG, "loadInBackground");
        mException = null;
        JobSearchResult jobs = null;

        try {
            // mLastUpdateTime is never assigned in this class, so 0 is sent.
            jobs = mApp.getHttpApi().searchJobsByName(mLastUpdateTime,mQuery, mLastItemTime);
        } catch (Exception e) {
            mException = e;
        }

        return jobs;
    }

    /**
     * Runs on the UI thread
     */
    @Override
    public void deliverResult(JobSearchResult jobs) {
        LOGV(TAG, "deliverResult");
        if (mException != null) {
            ToastReasonForFailure(getContext(), mException);
        }
        if (isReset()) {
            if (jobs != null) {
                onReleaseResources(jobs);
            }
        }
        // A null from a failed search is cached too, which makes the next onStartLoading search
        // again.
        mJobs = jobs;
        if (isStarted()) {
            super.deliverResult(jobs);
        }
    }

    @Override
    protected void onStartLoading() {
        LOGV(TAG, "onStartLoading");
        if (mJobs != null) {
            deliverResult(mJobs);
        }
        if (takeContentChanged() || mJobs == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        LOGV(TAG, "onStopLoading");
        cancelLoad();
    }

    @Override
    public void onCanceled(JobSearchResult apps) {
        LOGV(TAG, "onCanceled");
        super.onCanceled(apps);
        onReleaseResources(apps);
    }

    @Override
    protected void onReset() {
        LOGV(TAG, "onReset");
        super.onReset();

        // Cancels a running search before the cache is cleared.
        onStopLoading();

        if (mJobs != null) {
            onReleaseResources(mJobs);
            mJobs = null;
        }
    }

    protected void onReleaseResources(JobSearchResult apps) {
        // For a simple list, there's nothing to release. For something like a Cursor, we
        // would close it here.
    }
    
}
