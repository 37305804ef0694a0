/*
 * Lists companies from CircleCompaniesLoader and opens CircleJobsActivity for the tapped company,
 * passing it as JSON. isScrollToTop acts as a "refresh pending" flag. It is true while the list
 * waits for loader data and false once a result has been copied into mCompanyAdapter and
 * mCompanies. onLoadFinished takes data only while the flag is true, and the refresh action
 * restarts loader 0 and sets the flag again. onSaveInstanceState stores mCompanies only while the
 * flag is false, so a recreated fragment shows the saved list without loading.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.android.R;
import com.zenrivex.android.loader.CircleCompaniesLoader;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.ui.widget.CircleCompanyListAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.LogUtils;
import com.zenrivex.android.util.UIUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CircleCompaniesFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<Company>> {
    
    private static final String TAG = LogUtils.makeLogTag(CircleCompaniesFragment.class);
    
    private CircleCompanyListAdapter mCompanyAdapter;
    
    private final Gson mGson = new Gson();
    
    /**
     * Starts true so that the first load's result is taken.
     */
    private boolean isScrollToTop = true;
    
    /**
     * A copy of the adapter's data kept so it can be saved as JSON; null after a load that
     * returned nothing.
     */
    private ArrayList<Company> mCompanies;
    
    private ImageFetcher mImageFetcher;
    
    
    
    public CircleCompaniesFragment() {}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // A list shown while a refresh still runs is not stored, so the recreated fragment takes
        // the refresh result instead.
        if ( mCompanies != null && !isScrollToTop ) {
            LogUtils.LOGV(TAG, String.valueOf(mCompanies.size()));
            outState.putString("value", mGson.toJson(mCompanies));
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        LogUtils.LOGV(TAG, "onActivityCreated");
        
        mImageFetcher = UIUtils.getImageFetcher(getActivity());
        mImageFetcher.setImageFadeIn(false);
        
        setEmptyText(getString(R.string.empty_joblist));
        setHasOptionsMenu(true);
        
        mCompanyAdapter = new CircleCompanyListAdapter(getActivity(), mImageFetcher);
        setListAdapter(mCompanyAdapter);
        
        // The list stays hidden behind the progress indicator until loader data arrives or a saved
        // list is restored.
        setListShown(false);
        
        getListView().setDivider(null);
        getListView().setFastScrollEnabled(true);
        getListView().setDividerHeight(0);
        
        // After a restore of a saved list the loader is not started and isScrollToTop stays false,
        // so only the refresh action brings in new data. With no list saved, initLoader reattaches
        // the load still running (or its result) or starts a new one.
        if ( savedInstanceState != null && savedInstanceState.getString("value") != null ) {
            isScrollToTop = false;
            // The TypeToken carries the generic ArrayList<Company> type, which Gson needs to build
            // Company elements.
            Type collectionType = new TypeToken<ArrayList<Company>>(){}.getType();
            mCompanies = mGson.fromJson(savedInstanceState.getString("value"), collectionType);
            
            if ( mCompanies != null ) {
                LogUtils.LOGV(TAG, String.valueOf(mCompanies.size()));
                mCompanyAdapter.setData(mCompanies);
            }
            
            setListShown(true);
        } else {
            // Loader id 0 is the same id that the refresh action restarts.
            getLoaderManager().initLoader(0, null, this);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        LogUtils.LOGV(TAG, "onStop");
        super.onStop();
        
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }
    
    @Override
    public Loader<List<Company>> onCreateLoader(int id, Bundle args) {
        LogUtils.LOGV(TAG, "onCreateLoader");
        return new CircleCompaniesLoader(getActivity());
    }
    
    @Override
    public void onLoadFinished(Loader<List<Company>> loader, List<Company> data) {
        LogUtils.LOGV(TAG, "onLoadFinished");
        
        // Clearing the adapter lets the list show the empty text; no list is kept to be saved.
        if ( (data == null) || (data.size() == 0) ) {
            mCompanies = null;
            setListAdapter(null);
            setEmptyText(getString(R.string.empty_joblist));
        } else {
            // Data arriving while no refresh is pending leaves the current list as it is.
            if ( isScrollToTop ) {
                mCompanyAdapter.setData(data);
                // The adapter is set again because an earlier empty result may have set the list
                // adapter to null.
                setListAdapter(mCompanyAdapter);
                mCompanies = mCompanyAdapter.getAllData();
                isScrollToTop = false;
            }
        }
        
        // The list appears with animation only while the fragment is resumed; otherwise it is
        // shown at once.
        if ( isResumed() ) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<List<Company>> loader) {
        LogUtils.LOGV(TAG, "onLoaderReset");
        // Drops the adapter's rows when the loader's data is no longer valid.
        mCompanyAdapter.setData(null);
        mCompanyAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem refreshItem = menu.add(getString(R.string.refresh));
        refreshItem.setIcon(R.drawable.ic_action_refresh_inverse);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Restarting discards the running load and starts a new one. Setting the flag lets
                // its result replace the list, and the list stays hidden until that result
                // arrives.
                getLoaderManager().restartLoader(0, null, CircleCompaniesFragment.this);
                isScrollToTop = true;
                setListShown(false);
                return true;
            }
        });
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Positions at or beyond the adapter's count are ignored.
        if ( position < mCompanyAdapter.getCount() ) {
            Company cCom = mCompanyAdapter.getItem(position);
            
            LogUtils.LOGV(TAG, cCom.getName() + " clicked");
            
            Intent intent = new Intent(getActivity(), CircleJobsActivity.class);
            Bundle bundle = new Bundle();
            
            bundle.putString("company", mGson.toJson(cCom));
            
            intent.putExtra("value", bundle);
            
            startActivity(intent);
        }
    }
}
