/*
 * Shows a paged list of jobs from FavouriteJobsLoader, wrapped in an EndlessAdapter that asks for
 * the next page when the list reaches its end. Each loader result arrives in onLoadFinished. It
 * replaces the rows when mIsInitData is set (first load or refresh), or appends them when
 * mIsLoadMore is set by startTrigger. Every request reuses loader id 0 with a "currentpage"
 * argument, so a refresh or a next-page request restarts the same loader. The rows, current page
 * and page count are kept as JSON in the saved state, so a recreated fragment rebuilds the list
 * without loading. Tapping a row opens JobDetailActivity for that job.
 */
package com.zenrivex.android.ui;

import static com.zenrivex.android.util.LogUtils.LOGV;
import static com.zenrivex.android.util.LogUtils.makeLogTag;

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
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.ZenrivexConstants;
import com.zenrivex.android.loader.FavouriteJobsLoader;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.model.JobSearchResult;
import com.zenrivex.android.ui.widget.EndlessAdapter;
import com.zenrivex.android.ui.widget.TweetJobListAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.UIUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 
 * @description A fragment that displays the user's favourite jobs
 */
public class FavouriteJobsFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<JobSearchResult> {
	private static final String TAG = makeLogTag(FavouriteJobsFragment.class);
	private final Gson mGson = new Gson();
	private EndlessJobsAdapter mEndlessAdapter;
	private ImageFetcher mImageFetcher;
	/**
	 * Page last requested, starting at 1; startTrigger increments it before checking bounds, so it
	 * can run past mMaxPage.
	 */
	private long mPage = 1;
	/**
	 * Page count from the first non-empty result; while it is 0, startTrigger's check 2 <= 0 fails
	 * and no further page is requested.
	 */
	private long mMaxPage;
	/**
	 * Copy of every row in the adapter, refreshed on each non-empty result and serialized by
	 * onSaveInstanceState.
	 */
	private ArrayList<Job> mJobs;
	/**
	 * Set by startTrigger so the next result is appended; mIsInitData (set by the first load and
	 * by refresh) makes it replace the rows instead.
	 */
	private Boolean mIsLoadMore = false;
	private Boolean mIsInitData = false;
	private TweetJobListAdapter mTweetJobAdapter;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only after jobs have loaded, and not while a refresh runs, whose result the
		// recreated fragment takes instead. Without it the restore path is not taken.
		if (mJobs != null && !mIsInitData) {
			LOGV(TAG, String.valueOf(mJobs.size()));
			outState.putLong("currentpage", mPage);
			outState.putLong("maxpage", mMaxPage);
			outState.putString("value", mGson.toJson(mJobs));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGV(TAG, "onActivityCreated");
		// The fetcher's cache is closed again in onStop.
		mImageFetcher = UIUtils.getImageFetcher(getActivity());
		mImageFetcher.setImageFadeIn(false);
		setEmptyText(getString(R.string.empty_favlist));
		setHasOptionsMenu(true);

		mTweetJobAdapter = new TweetJobListAdapter(getActivity(),
				mImageFetcher, true);
		mEndlessAdapter = new EndlessJobsAdapter(mTweetJobAdapter);
		setListAdapter(mEndlessAdapter);
		// Shows the progress indicator until the restore branch or onLoadFinished shows the list.
		setListShown(false);

		getListView().setDivider(null);
		getListView().setFastScrollEnabled(true);
		getListView().setDividerHeight(0);

		// A restored fragment rebuilds the list from the saved JSON and starts no loader. With no
		// list saved, initLoader reattaches the load still running (or its result) or starts one.
		if (savedInstanceState != null && savedInstanceState.getString("value") != null) {
			mPage = savedInstanceState.getLong("currentpage");
			mMaxPage = savedInstanceState.getLong("maxpage");
			// The anonymous TypeToken subclass keeps the generic type ArrayList<Job>, so Gson
			// builds Job objects rather than untyped maps.
			Type collectionType = new TypeToken<ArrayList<Job>>() {
			}.getType();
			mJobs = mGson.fromJson(savedInstanceState.getString("value"),
					collectionType);
			if (mJobs != null) {
				mTweetJobAdapter.setData(mJobs);
			}
			setListShown(true);
		} else {
			Bundle bundle = new Bundle();
			bundle.putLong("currentpage", mPage);
			getLoaderManager().initLoader(0, bundle, this);
			mIsInitData = true;
		}
	}

	@Override
	public void onStart() {
		LOGV(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		LOGV(TAG, "onStop");
		super.onStop();
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}

	@Override
	public Loader<JobSearchResult> onCreateLoader(int id, Bundle args) {
		LOGV(TAG, "onCreateLoader");
		// args holds "currentpage", or is null when refresh comes from the menu item.
		return new FavouriteJobsLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<JobSearchResult> loader,
			JobSearchResult data) {
		LOGV(TAG, "onLoadFinished");
		// Empty result: a load-more only drops its loading row. A first load or refresh detaches
		// the adapter so the empty text shows, resets the page to 1 and leaves mIsInitData set, so
		// the next non-empty result still replaces.
		if (data == null || data.getContent().size() == 0) {
			if (mIsLoadMore) {
				mIsLoadMore = false;
				mEndlessAdapter.removePendingView();
			}
			if (mIsInitData) {
				setListAdapter(null);
				setEmptyText(getString(R.string.empty_favlist));
				mIsInitData = true;
				mPage = 1;
			} 
		} else {
			// Reattaching mEndlessAdapter undoes an earlier empty result's setListAdapter(null).
			if (mIsInitData) {
				mTweetJobAdapter.setData(data.getContent());
				// Needed before any scroll-triggered load, since startTrigger compares against it.
				mMaxPage = getMaxPage(data);
				mIsInitData = false;
				setListAdapter(mEndlessAdapter);
			}
			if (mIsLoadMore) {
				mTweetJobAdapter.appendData(data.getContent());
				mIsLoadMore = false;
				mEndlessAdapter.removePendingView();
			}
			mJobs = mTweetJobAdapter.getAllData();
		}
		// Runs on every result, so no loading row stays visible whichever branch ran.
		mEndlessAdapter.removePendingView();
		mTweetJobAdapter.notifyDataSetChanged();
		mEndlessAdapter.notifyDataSetChanged();
		// Fade the list in only while the fragment is resumed; otherwise show it at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<JobSearchResult> loader) {
		LOGV(TAG, "onLoaderReset");
		// Clears the rows when the loader's data is no longer valid.
		mTweetJobAdapter.setData(null);
		mTweetJobAdapter.notifyDataSetChanged();
	}

	public void refresh(Bundle args) {
		LOGV(TAG, "refresh");
		// Resetting the flag, page and appending state before restartLoader makes the coming
		// result replace the list from page 1; any running load is dropped.
		mIsInitData = true;
		mPage = 1;
		mEndlessAdapter.resetAppendingState();
		getLoaderManager().restartLoader(0, args, this);
		setListShown(false);

	}

	/**
	 * Ceiling of total count over the size of this page, e.g. count 45 with 20 items gives 2
	 * remainder 5, so 3 pages, and count 40 gives 2. It is only called with non-empty content, so
	 * the divisor is never zero.
	 */
	private long getMaxPage(JobSearchResult result) {
		return (0 == (result.getCount() % result.getContent().size()) ? (result
				.getCount() / result.getContent().size())
				: (result.getCount() / result.getContent().size()) + 1);
	}

	/**
	 * Supplies the loading row and starts the next-page load when the wrapped list reaches its
	 * end.
	 */
	class EndlessJobsAdapter extends EndlessAdapter {
		private Boolean isConnected;

		EndlessJobsAdapter(TweetJobListAdapter listwrapper) {
			super(listwrapper);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			TextView row = new TextView(getActivity());
			row.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 100));
			row.setGravity(Gravity.CENTER);
			row.setText(getString(R.string.loading));
			return row;
		}

		@Override
		protected boolean startTrigger() {
			boolean needLoadData = false;
			isConnected = ((ZenrivexApplication) getActivity().getApplication())
					.isConnected();
			mPage++;
			if ((mPage <= mMaxPage) && mPage <= ZenrivexConstants.MAX_PAGE && isConnected) {
				Bundle bundle = new Bundle();
				bundle.putLong("currentpage", mPage);
				getLoaderManager().restartLoader(0, bundle,
						FavouriteJobsFragment.this);
				mIsLoadMore = true;
				needLoadData = true;
			} else {
				mIsLoadMore = false;
			}
			return needLoadData;
		}
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			MenuInflater inflater) {
		MenuItem refresh = menu.add(getString(R.string.refresh));
		refresh.setIcon(R.drawable.ic_action_refresh_inverse);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Passes null args, so the loader gets no "currentpage" bundle.
				refresh(null);
				return true;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions at or past the wrapped adapter's count, such as the loading row, open nothing.
		if (position < mTweetJobAdapter.getCount()) {
			Job cJob = mTweetJobAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), JobDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", cJob.getId());
			bundle.putBoolean("from_star", true);
			// JobDetailActivity receives the id and the from_star flag nested in a bundle under
			// "value".
			intent.putExtra("value", bundle);
			startActivity(intent);
		}
	}

}
