/*
 * Shows one company's jobs as a list that loads more pages as the user scrolls, through a loader
 * keyed by company id and the time of the last loaded job. The host must call initLoaderParms with
 * a company JSON bundle before onActivityCreated, because that call sets the company that the
 * adapter, the clicks and the page requests read. Three flags steer each result: mIsInitData means
 * a first page or refresh that replaces the data, mIsLoadMore means a next page that is appended,
 * and mIsLoadDone stops paging once an empty page arrives. Jobs and flags go into the saved state
 * as JSON, so a recreated fragment restores the list without loading it again.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.loader.CircleJobsLoader;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.model.JobSearchResult;
import com.zenrivex.android.ui.widget.CircleJobArrayAdapter;
import com.zenrivex.android.ui.widget.EndlessAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.TimeUtil;
import com.zenrivex.android.util.Tools;
import com.zenrivex.android.util.UIUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CircleJobsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<JobSearchResult> {
	
	private static final String TAG = "com.zenrivex.android.CircleJobsFragment";
	/**
	 * One Gson instance reads the company passed in and writes the jobs both to the saved state
	 * and to the detail activity's intent.
	 */
	private final Gson mGson = new Gson();
	
	private CircleJobArrayAdapter mTweetJobAdapter;
	private EndlessCircleJobsAdapter mEndlessAdapter;
	private Bundle mCompanyBundle;
	
	private Boolean mIsLoadMore = false;
	private Boolean mIsLoadDone = false;
	private Boolean mIsInitData = false;
	
	/**
	 * Acts as the paging cursor and is sent as "time" with each next-page request. It is taken
	 * from the last job after each non-empty load and set to the current UTC time on refresh or
	 * when a first load comes back empty.
	 */
	private long mLastItemTime;
	private long mLastUpdateTime;
	
	/**
	 * Holds a snapshot of the adapter's data after each non-empty load. While it is null nothing
	 * is saved, so a fragment recreated before any load succeeds starts a new loader.
	 */
	private ArrayList<Job> mJobs;
	private Company mCurrentCompany;

	private ImageFetcher mImageFetcher;
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mJobs!=null){
        	Tools.debugLog(TAG, String.valueOf(mJobs.size()));
        	// These keys must match the ones onActivityCreated reads back.
        	outState.putBoolean("isloadmore", mIsLoadMore);
        	outState.putBoolean("isloaddone", mIsLoadDone);
        	outState.putBoolean("isinitdata", mIsInitData);
        	outState.putLong("time", mLastItemTime);
        	// The JSON list under "value" is what onActivityCreated checks to choose between
        	// restoring and loading.
        	outState.putString("value", mGson.toJson(mJobs));
        }
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Tools.debugLog(TAG, "onActivityCreated");
        
        // Initialize image loader
        mImageFetcher = UIUtils.getImageFetcher(getActivity());
        mImageFetcher.setImageFadeIn(false);
        
        setEmptyText(getString(R.string.empty_circlejoblist));
        setHasOptionsMenu(true);
        
        // Initialize adapters
        mTweetJobAdapter = new CircleJobArrayAdapter(getActivity(), mCurrentCompany ,mImageFetcher);
        mEndlessAdapter= new EndlessCircleJobsAdapter(mTweetJobAdapter);
        // The endless adapter wraps the job adapter; the getPendingView and startTrigger overrides
        // below supply its loading row and its next-page request.
        setListAdapter(mEndlessAdapter);
        
        // Start out with a progress indicator.
        setListShown(false);
        getListView().setDivider(null);
        getListView().setFastScrollEnabled(true);
        getListView().setDividerHeight(0);

        // On recreation with saved jobs no loader is started; the list and paging flags come from
        // the saved state, so the next page continues from the restored last-item time. With no
        // jobs saved, initLoader reattaches the first-page load still running (or its result).
        if (savedInstanceState != null && savedInstanceState.getString("value") != null) {
        	mIsLoadMore = savedInstanceState.getBoolean("isloadmore");
        	mIsLoadDone = savedInstanceState.getBoolean("isloaddone");
        	mIsInitData = savedInstanceState.getBoolean("isinitdata");
        	mLastItemTime = savedInstanceState.getLong("time");
        	Type collectionType = new TypeToken<ArrayList<Job>>(){}.getType();
        	mJobs = mGson.fromJson(savedInstanceState.getString("value"), collectionType);
        	if(mJobs!=null){
        		Tools.debugLog(TAG, String.valueOf(mJobs.size()));
        		mTweetJobAdapter.setData(mJobs);
        	}
        	setListShown(true);
        } else {
            getLoaderManager().initLoader(0, mCompanyBundle, this);
            // Marks the coming result as a first page, so onLoadFinished replaces the adapter data
            // instead of appending to it.
            mIsInitData = true;
        }
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onStop(){
    	Tools.debugLog(TAG, "onStop");
    	super.onStop();
        if (mImageFetcher != null) {
            // The image cache is closed on every stop.
            mImageFetcher.closeCache();
        }
    }
    
    /**
     * Builds the first-page loader arguments from the company id alone, with no "time", so that
     * load carries no cursor.
     */
    public void initLoaderParms(Bundle bundle){
    	mCurrentCompany = mGson.fromJson(bundle.getString("company"), Company.class);
    	Bundle loaderBundle = new Bundle();
		loaderBundle.putString("company_id", mCurrentCompany.getId());
		Tools.debugLog(TAG, "COMPANY_ID: "+mCurrentCompany.getId());
    	mCompanyBundle = loaderBundle;
    }
    
	@Override
    public Loader<JobSearchResult> onCreateLoader(int id, Bundle args) {
		Tools.debugLog(TAG, "onCreateLoader");
        // Loader id 0 is shared by the first-page, refresh and next-page loads, so each
        // restartLoader replaces the previous request.
        return new CircleJobsLoader(getActivity(), args);
    }
    
    @Override
    public void onLoadFinished(Loader<JobSearchResult> loader, JobSearchResult data) {
    	Tools.debugLog(TAG, "onLoadFinished");
    	// A null or empty result ends paging. On a first load the list adapter is removed so the
    	// empty text shows; on a next-page load only the pending row is removed.
    	if(data == null|| data.getContent().size() == 0)
    	{
    		if(mIsInitData)
    		{
    			setListAdapter(null);
            	setEmptyText(getString(R.string.empty_joblist));
            	mLastItemTime = TimeUtil.getCurrentUTCTime();
    		}
    		
    		if(mIsLoadMore)
    		{
    			mEndlessAdapter.removePendingView();
            	mIsLoadMore = false;
    		}

        	mIsLoadDone = true;
    	}else {
    		if(mIsLoadMore)
    		{
    			mTweetJobAdapter.appendData(data.getContent());
            	mEndlessAdapter.removePendingView();
            	mIsLoadMore = false;
    		}
    		
    		// This runs after the append branch, so if both flags are set the list ends up holding
    		// only this page. Setting the endless adapter again restores it after an earlier empty
    		// result had removed it.
    		if(mIsInitData)
    		{
    			mTweetJobAdapter.setData(data.getContent());
            	mIsInitData = false;
            	setListAdapter(mEndlessAdapter);	
    		}
    		mJobs = mTweetJobAdapter.getAllData();
    		Tools.debugLog(TAG, "Last Item Time: "+TimeUtil.getTimeStr(getActivity(), 
					Double.valueOf(mJobs.get(mJobs.size()-1).getTime())));
    		// The last job's time becomes the next cursor after conversion through Double and
    		// truncation, so a time of 1234.9 gives 1234.
    		this.mLastItemTime = Double.valueOf(mJobs.get(mJobs.size()-1).getTime()).longValue();
    	}
    	
    	// This runs for every result, so the pending row is cleared even when neither flag was
    	// set.
    	mEndlessAdapter.removePendingView();
    	mTweetJobAdapter.notifyDataSetChanged();
    	mEndlessAdapter.notifyDataSetChanged();
    	// A load that finishes before the fragment is resumed, such as a result delivered again on
    	// recreation, shows the list without animation.
    	if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }
    
	@Override
    public void onLoaderReset(Loader<JobSearchResult> loader) {
    	Tools.debugLog(TAG, "onLoaderReset");
    	mTweetJobAdapter.setData(null);
    	mTweetJobAdapter.notifyDataSetChanged();
    }
    /**
     * Restarts loader 0 with the caller's arguments as a first-page load. It clears mIsLoadDone so
     * paging can resume, and hides the list until onLoadFinished shows it.
     */
    public void refresh(Bundle args){
    	Tools.debugLog(TAG, "refresh");
    	mIsInitData = true;
    	mIsLoadDone = false;
    	mLastItemTime = TimeUtil.getCurrentUTCTime();
    	getLoaderManager().restartLoader(0, args, this);
		setListShown(false);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only positions within the job adapter's count open a job, so a click on any extra row
        // the endless adapter adds does nothing.
        if (position < mTweetJobAdapter.getCount()) {
            Job cJob = mTweetJobAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), JobDetailActivity.class);
            Bundle bundle = new Bundle();
            // The detail activity gets the job as JSON and a one-element company list, all inside
            // a bundle under the "value" extra.
            bundle.putBoolean("iscirclejob", true);
            bundle.putString("id", cJob.getId());
            bundle.putString("job", mGson.toJson(cJob));
            ArrayList<Company> companies = new ArrayList<Company>();
            companies.add(mCurrentCompany);
            bundle.putString("companies", mGson.toJson(companies));
            intent.putExtra("value", bundle);
            startActivity(intent);
        }
    }

    class EndlessCircleJobsAdapter extends EndlessAdapter {
        private Boolean isConnected;

		EndlessCircleJobsAdapter(CircleJobArrayAdapter listwrapper) {
            super(listwrapper);
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // The loading row is a centered text 100 pixels high that fills the list's width.
            TextView row = new TextView(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    100);
            row.setLayoutParams(params);
            row.setGravity(Gravity.CENTER);
            row.setText(getString(R.string.loading));
            return row;
        }

        @Override
        protected boolean startTrigger() {
        	
        	// A next page is requested only when the application reports a connection and no empty
        	// page has come yet. The request carries the company id and the last item time, and
        	// mIsLoadMore tells onLoadFinished to append the result.
        	isConnected = ((ZenrivexApplication) getActivity().getApplication()).isConnected();
        	if(isConnected&&!mIsLoadDone){
        		Bundle bundle = new Bundle();
    			bundle.putString("company_id", mCurrentCompany.getId());
    			bundle.putLong("time", mLastItemTime);
    			getLoaderManager().restartLoader(0, bundle, CircleJobsFragment.this);
            	mIsLoadMore = true;
            	return true;
        	}else{
        		Bundle bundle = new Bundle();
    			bundle.putString("company_id", mCurrentCompany.getId());
    			bundle.putLong("time", mLastItemTime);
    			getLoaderManager().restartLoader(0, bundle, CircleJobsFragment.this);
            	mIsLoadMore = false;
        		return false;
        	}
        	
        }
    }
}
