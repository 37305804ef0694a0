/*
 * Loads, on a worker thread, the company list that the application's HTTP API returns for the
 * user's friends, and hands it to the loader framework on the UI thread. An exception from the
 * call is kept in mException rather than thrown, so the load yields null and deliverResult shows a
 * toast for it. Starting forces a fresh load when content changed or no list is held, and stopping
 * or resetting cancels any running load and drops the held list.
 */
package com.zenrivex.android.loader;

import static com.zenrivex.android.util.LogUtils.LOGV;
import static com.zenrivex.android.util.LogUtils.makeLogTag;
import static com.zenrivex.android.util.NotificationsUtil.ToastReasonForFailure;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.Company;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Loads the list of companies related to the current user's friends. */
public class CircleCompaniesLoader extends AsyncTaskLoader<List<Company>> {

    private static final String TAG = makeLogTag(CircleCompaniesLoader.class);
    private final ZenrivexApplication mApp;

    List<Company> mCompanies;
    private Exception mException;

    public CircleCompaniesLoader(Context context) {
        super(context);
        // The cast throws ClassCastException unless the application class is ZenrivexApplication.
        mApp = (ZenrivexApplication) context.getApplicationContext();
    }

    /** Runs on a worker thread */
    @Override
    public List<Company> loadInBackground() {
        LOGV(TAG, "loadInBackground");
        // Cleared first so that a toast in deliverResult reflects only this run's failure.
        mException = null;
        ArrayList<Company> companies = null;
        try {
            companies = mApp.getHttpApi().getCompaninsByFriends();
        } catch (Exception e) {
            mException = e;
        }

        // Null when the request failed, with the cause left in mException.
        return companies;
    }

    /**
     * Runs on the UI thread
     */
    @Override
    public void deliverResult(List<Company> companies) {
        LOGV(TAG, "deliverResult");
        // The failure is reported here because this method runs on the UI thread, and a toast
        // cannot be shown from the worker thread.
        if (mException != null) {
            ToastReasonForFailure(getContext(), mException);
        }

        // A result that arrives after a reset has no consumer, so it is released instead.
        if (isReset()) {
            if (companies != null) {
                onReleaseResources(companies);
            }
        }

        if (isStarted()) {
            super.deliverResult(companies);
        }
    }

    @Override
    protected void onStartLoading() {
        LOGV(TAG, "onStartLoading");
        if (mCompanies != null) {
            LOGV(TAG, "onStartLoading:DeliverResult");
            deliverResult(mCompanies);
        }
        if (takeContentChanged() || mCompanies == null) {
            LOGV(TAG, "onStartLoading:ForceLoad");
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        LOGV(TAG, "onStopLoading");
        cancelLoad();
        // Dropping the list here means the next onStartLoading always forces a new request.
        if (mCompanies != null) {
            onReleaseResources(mCompanies);
            mCompanies = null;
        }
    }

    @Override
    public void onCanceled(List<Company> companies) {
        LOGV(TAG, "onCanceled");
        super.onCanceled(companies);
        onReleaseResources(companies);
    }

    @Override
    protected void onReset() {
        LOGV(TAG, "onReset");
        super.onReset();

        // Cancels any in-flight load before the held list is released.
        onStopLoading();

        if (mCompanies != null) {
            onReleaseResources(mCompanies);
            mCompanies = null;
        }
    }

    protected void onReleaseResources(List<Company> companies) {
        // For a simple list, there's nothing to release. For something like a Cursor, we
        // would close it here.
    }

}
