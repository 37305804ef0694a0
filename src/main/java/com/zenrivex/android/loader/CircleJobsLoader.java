/*
 * Fetches a company's circle job search result through the application's HTTP API on a worker
 * thread, and keeps the last delivered result in mJobResult. The company id and a paging time are
 * read from the Bundle once, in the constructor, so every reload of one instance repeats the same
 * request. A failed call returns null and leaves the exception in mException for deliverResult to
 * toast. onStartLoading redelivers the held result and forces a load only when content changed or
 * nothing is held, and onReset cancels work and clears the held result.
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
 * This is the Loader of the circle jobs of a company.
 */
public class CircleJobsLoader extends AsyncTaskLoader<JobSearchResult> {

    private static final String TAG = makeLogTag(CircleJobsLoader.class);
    private final ZenrivexApplication mApp;

    JobSearchResult mJobResult;
    private Exception mException;
    private String mCompanyId;
    private long mLastItemTime;
    private long mLastUpdateTime;

    public CircleJobsLoader(Context context, Bundle extras) {
        super(context);
        mApp = (ZenrivexApplication) context.getApplicationContext();
        // Without extras, the company id is empty and the item time is the current UTC time. With
        // extras, a missing time key falls back to the same current time, while a missing
        // company_id key yields null.
        if(extras!=null){
            mCompanyId = extras.getString("company_id");
            mLastItemTime = extras.getLong("time", TimeUtil.getCurrentUTCTime());
        }else{
            mCompanyId = "";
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
            // mLastUpdateTime is never assigned in this class, so it is passed as 0.
            jobs = mApp.getHttpApi().getCircleJobsByCompany(mLastUpdateTime,mCompanyId, mLastItemTime);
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

        // The result is cached even when it is null, so after a failed load the next
        // onStartLoading forces another request.
        mJobResult = jobs;
        if (isStarted()) {
            super.deliverResult(jobs);
        }
    }

    @Override
    protected void onStartLoading() {
        LOGV(TAG, "onStartLoading");
        if (mJobResult != null) {
            LOGV(TAG, "onStartLoading:DeliverResult");
            deliverResult(mJobResult);
        }
        if (takeContentChanged() || mJobResult == null) {
            LOGV(TAG, "onStartLoading:ForceLoad");
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        LOGV(TAG, "onStopLoading");
        cancelLoad();
    }

    @Override
    public void onCanceled(JobSearchResult jobs) {
        LOGV(TAG, "onCanceled");
        super.onCanceled(jobs);
        onReleaseResources(jobs);
    }

    @Override
    protected void onReset() {
        LOGV(TAG, "onReset");
        super.onReset();

        onStopLoading();

        if (mJobResult != null) {
            onReleaseResources(mJobResult);
            mJobResult = null;
        }
    }

    protected void onReleaseResources(JobSearchResult apps) {
        // For a simple list, there's nothing to release. For something like a Cursor, we
        // would close it here.
    }
    
}
