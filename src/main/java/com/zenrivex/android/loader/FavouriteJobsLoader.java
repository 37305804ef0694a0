/*
 * Loads one page of the user's liked jobs through the application's HTTP API on a worker thread,
 * and caches the delivered result in mJobs. The page number is fixed at construction. A failed
 * request yields null and keeps the exception for a toast in deliverResult. A held result is
 * redelivered on start, and a new request runs only when content changed or nothing is held.
 */
package com.zenrivex.android.loader;

import static com.zenrivex.android.util.LogUtils.makeLogTag;
import static com.zenrivex.android.util.NotificationsUtil.ToastReasonForFailure;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.JobSearchResult;

/**
 * This is the Loader of favourite jobs.
 */
public class FavouriteJobsLoader extends AsyncTaskLoader<JobSearchResult> {

    private static final String TAG = makeLogTag(FavouriteJobsLoader.class);
    private final ZenrivexApplication mApp;

    JobSearchResult mJobs;
    private Exception mException;
    long mPage;

    public FavouriteJobsLoader(Context context, Bundle extras) {
        super(context);
        mApp = (ZenrivexApplication) context.getApplicationContext();
        // A null Bundle selects page 1, but a Bundle without a currentpage key gives getLong's
        // default of 0.
        if(extras!=null){
            mPage = extras.getLong("currentpage");
        }else{
            mPage = 1;
        }
    }

    /** Runs on a worker thread */
    @Override
    public JobSearchResult loadInBackground() {
        // Reset for each run so that an earlier failure is not toasted after a successful load.
        mException = null;
        JobSearchResult jobs = null;
        try {
            jobs = mApp.getHttpApi().getLikes(mPage);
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
        if (mException != null) {
            ToastReasonForFailure(getContext(), mException);
        }

        if (isReset()) {
            if (jobs != null) {
                onReleaseResources(jobs);
            }
        }

        // Storing null after a failure makes the next start request the page again.
        mJobs = jobs;
        if (isStarted()) {
            super.deliverResult(jobs);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mJobs != null) {
            deliverResult(mJobs);
        }
        if (takeContentChanged() || mJobs == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(JobSearchResult apps) {
        super.onCanceled(apps);
        onReleaseResources(apps);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any pending load before the cached page is released.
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
