/*
 * Shows the job search results for one query as a paged list and lets the user subscribe to or
 * unsubscribe from that query. onActivityCreated either rebuilds the list from JSON saved by
 * onSaveInstanceState or starts loader 0 with the query and a time cursor. refresh and the endless
 * adapter's startTrigger restart that same loader, and onLoadFinished reads the mIsInitData and
 * mIsLoadMore flags to decide whether a result replaces or extends the adapter's data. The follow
 * menu item posts a message to mHandler, which starts an AsyncTask whose outcome sets hasFollowed
 * and retitles the item.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.loader.SearchJobsLoader;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.model.JobSearchResult;
import com.zenrivex.android.ui.widget.EndlessAdapter;
import com.zenrivex.android.ui.widget.TweetJobListAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.TimeUtil;
import com.zenrivex.android.util.Tools;
import com.zenrivex.android.util.UIUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 用户搜索某个查询的所有职位
 * 
 */
public class SearchAllJobsFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<JobSearchResult> {

	/**
	 * Log tag passed to Tools.debugLog.
	 */
	private static final String TAG = "com.zenrivex.android.searchalljobs";

	/**
	 * Follow/unfollow menu item, created only when the host is SearchAllJobsResultActivity, so
	 * refreshFollow has to check it for null.
	 */
	MenuItem mfollowMenuItem;

	private final Gson mGson = new Gson();

	/**
	 * Search text that goes into every loader bundle and into the addFollow/deleteFollow calls; it
	 * is set by setQuery or restored from saved state.
	 */
	private String mQuery;

	/**
	 * Wraps mTweetJobAdapter, adds the loading row and asks for the next page through
	 * startTrigger.
	 */
	private EndlessJobsAdapter mEndlessAdapter;

	/**
	 * Holds the job rows themselves; mJobs and the paging cursor are read back from it.
	 */
	private TweetJobListAdapter mTweetJobAdapter;

	/**
	 * Snapshot of every loaded job, serialized to JSON on save; null after an initial search that
	 * returned nothing.
	 */
	private ArrayList<Job> mJobs;

	/**
	 * Whether the query is subscribed; it picks the follow item's title and which task a click
	 * starts.
	 */
	private boolean hasFollowed = false;

	// 上次加载最新的item的时间
	private long mLastItemTime;

	/**
	 * True while a next-page load runs, so onLoadFinished appends the result instead of replacing
	 * the list.
	 */
	private Boolean mIsLoadMore = false;

	/**
	 * Set once a load returns no items, which stops startTrigger from asking for more; refresh
	 * clears it.
	 */
	private Boolean mIsLoadDone = false;

	/**
	 * True while a first or refresh load runs; onLoadFinished then replaces the data, and
	 * onSaveInstanceState skips saving the list.
	 */
	private Boolean mIsInitData = false;

	/**
	 * Image loader handed to the job adapter; its cache is closed in onStop.
	 */
	private ImageFetcher mImageFetcher;

	/**
	 * Follow menu clicks go through this handler, which cancels any earlier task of the same kind
	 * before starting a new one.
	 */
	private final HttpHandler mHandler = new HttpHandler();

	private AddFollowTask mAddFollowTask = null;

	private DeleteFollowTask mDeleteFollowTask = null;

	public SearchAllJobsFragment() { 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The follow state is always saved. The job list is saved only once a result exists and no
		// refresh runs, and "hasresult" tells onActivityCreated which case applies.
		outState.putBoolean("hasfollow", hasFollowed);
		if (mJobs != null && !mIsInitData) {
			Tools.debugLog(TAG, String.valueOf(mJobs.size()));
			outState.putBoolean("hasresult", true);
			outState.putBoolean("isloadmore", mIsLoadMore);
			outState.putBoolean("isloaddone", mIsLoadDone);
			outState.putBoolean("isinitdata", mIsInitData);
			outState.putLong("time", mLastItemTime);
			outState.putString("query", mQuery);
			// 把工作机会序列化字符串保存
			outState.putString("value", mGson.toJson(mJobs));
		} else {
			// 把是否已经保存过值置否
			outState.putBoolean("hasresult", false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Tools.debugLog(TAG, "onActivityCreated");

		mImageFetcher = UIUtils.getImageFetcher(getActivity());
		mImageFetcher.setImageFadeIn(false);
		setEmptyText(getString(R.string.empty_joblist));

		setHasOptionsMenu(true);
		// 构造工作机会适配器
		mTweetJobAdapter = new TweetJobListAdapter(getActivity(),
				mImageFetcher, false);

		// 无限加载adapter
		mEndlessAdapter = new EndlessJobsAdapter(mTweetJobAdapter);
		// The list stays hidden behind the progress view until a load finishes or saved data is
		// restored.
		setListAdapter(mEndlessAdapter);
		setListShown(false);

		getListView().setDivider(null);
		// 快速滑动
		getListView().setFastScrollEnabled(true);
		// items之间不留任何空隙
		getListView().setDividerHeight(0);
		// On restore of a saved result no loader is started and the list comes from the saved
		// JSON. With no result saved, initLoader reattaches the search still running (or its
		// result) or starts it again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("hasresult")) {
			hasFollowed = savedInstanceState.getBoolean("hasfollow");
			mIsLoadMore = savedInstanceState.getBoolean("isloadmore");
			mIsLoadDone = savedInstanceState.getBoolean("isloaddone");
			mIsInitData = savedInstanceState.getBoolean("isinitdata");
			// 先保存如果已经刷新过数据，则恢复数据，否则初始化数据
			if (savedInstanceState.getBoolean("hasresult")) {
				mLastItemTime = savedInstanceState.getLong("time");
				mQuery = savedInstanceState.getString("query");
				// 把保存的工作机会序列化字符串恢复为工作机会对象
				Type collectionType = new TypeToken<ArrayList<Job>>() {
				}.getType();
				// A TypeToken is used because the generic ArrayList<Job> type cannot be given as a
				// plain class literal to Gson.
				mJobs = mGson.fromJson(
						savedInstanceState.getString("value"),
						collectionType);
				// fromJson yields null for a missing string, so the adapter is only filled when a
				// list came back.
				if (mJobs != null) {
					Tools.debugLog(TAG, String.valueOf(mJobs.size()));
					mTweetJobAdapter.setData(mJobs);
				}
				setListShown(true);
			}
		} else {
			// 首次启动加载数据
			Bundle bundle = new Bundle();
			// On a first start mLastItemTime still holds its default, and mQuery is whatever
			// setQuery stored before this point.
			bundle.putString("query", mQuery);
			bundle.putLong("time", mLastItemTime);
			getLoaderManager().initLoader(0, bundle, this);
			// Marks this as an initial load so the first result replaces the adapter's data.
			mIsInitData = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		Tools.debugLog(TAG, "onStop");
		super.onStop();
		if (mImageFetcher != null) {
			// Releases the image fetcher's cache whenever the fragment stops.
			mImageFetcher.closeCache();
		}
	}

	@Override
	public Loader<JobSearchResult> onCreateLoader(int id, Bundle args) {
		Tools.debugLog(TAG, "onCreateLoader");
		// The args carry the query plus either "time" (first load, paging) or "currentpage"
		// (refresh); only id 0 is ever used.
		return new SearchJobsLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<JobSearchResult> loader,
			JobSearchResult data) {
		Tools.debugLog(TAG, "onLoadFinished");
		// A null result throws here and is caught, so the follow state falls back to false.
		try {
			hasFollowed = data.isFollowed();
		} catch (Exception e) {
			Tools.debugLog(TAG, "Has no follow params");
			hasFollowed = false;
		}
		refreshFollow();
		// 如果返回来的内容没有任何对象，表明已经读取了所有数据
		if (data != null && data.getContent().size() != 0) {
			if (mIsLoadMore) {
				// 把读取更多加入
				mTweetJobAdapter.appendData(data.getContent());
				mEndlessAdapter.removePendingView();
				mIsLoadMore = false;
			}
			if (mIsInitData) {
				// 把新读取的结果集设置
				mTweetJobAdapter.setData(data.getContent());
				mIsInitData = false;
				setListAdapter(mEndlessAdapter);
			}
			// mJobs is re-read from the adapter so the state saved later includes appended pages.
			mJobs = mTweetJobAdapter.getAllData();
			// The last item's time becomes the cursor for the next page, cut down to a long; for
			// example 1.5E12 becomes 1500000000000.
			mLastItemTime = Double
					.valueOf(mTweetJobAdapter.getLastItemTime()).longValue();
		} else {// 无对象
			if (mIsLoadMore) {
				// 表明已经读取完
				mIsLoadMore = false;
				mEndlessAdapter.removePendingView();
			}
			// An initial load with no items drops the adapter so the empty text is shown, and the
			// cursor is moved to the current time.
			if (mIsInitData) {
				mJobs = null;
				mTweetJobAdapter.clear();
				setListAdapter(null);
				setEmptyText(getString(R.string.empty_joblist));
				// 把最新的工作机会的时间置为当前
				mLastItemTime = TimeUtil.getCurrentUTCTime();
			}
			// Any empty result ends paging until the next refresh.
			mIsLoadDone = true;
		}

		// The pending row is removed in every case, including when neither flag was set.
		mEndlessAdapter.removePendingView();
		mTweetJobAdapter.notifyDataSetChanged();
		mEndlessAdapter.notifyDataSetChanged();
		// 未处于resumed状态时不使用动画显示列表
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<JobSearchResult> loader) {
		Tools.debugLog(TAG, "onLoaderReset");
		// Clears the rows when the loader's data is released.
		mTweetJobAdapter.setData(null);
		mTweetJobAdapter.notifyDataSetChanged();
	}

	/**
	 * Restarts loader 0 with args, replacing any load in progress; callers in this code pass the
	 * query and currentpage 1, and mLastItemTime is reset so later pages continue from the current
	 * time.
	 */
	public void refresh(Bundle args) {
		Tools.debugLog(TAG, "refresh");
		mIsInitData = true;
		mIsLoadDone = false;
		mEndlessAdapter.resetAppendingState();
		// 把最新的工作机会的时间置为当前
		mLastItemTime = TimeUtil.getCurrentUTCTime();
		getLoaderManager().restartLoader(0, args, this);
		setListShown(false);
	}

	/**
	 * Only stores the query and returns this for chaining; no load starts here.
	 */
	public SearchAllJobsFragment setQuery(String query) {
		Tools.debugLog(TAG, "setQuery");
		this.mQuery = query;
		return this;
	}

	/**
	 * Does nothing until the menu has created the follow item.
	 */
	public void refreshFollow() {
		if (mfollowMenuItem != null) {
			mfollowMenuItem
					.setTitle(hasFollowed ? R.string.subscription_delete
							: R.string.subscription_add);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem itemSearch = menu.add(getString(R.string.search));
		itemSearch.setIcon(R.drawable.ic_action_search_inverse);
		itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				getActivity().onSearchRequested();
				return true;
			}
		});
		// The follow item is added only under SearchAllJobsResultActivity; its title follows the
		// current hasFollowed.
		if (getActivity() instanceof SearchAllJobsResultActivity) {

			// 根据查询条件是否订阅决定动作是增加订阅，还是删除订阅
			mfollowMenuItem = menu.add(hasFollowed ? getString(R.string.subscription_delete) : getString(R.string.subscription_add));
			mfollowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			// A click only posts a message; hasFollowed changes when the task finishes, not on the
			// click.
			mfollowMenuItem
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// 关注/取消关注
							if (hasFollowed) {
								// 已经订阅，要取消订阅
								mHandler.sendEmptyMessage(HttpHandler.MESSAGE_DELETE_FOLLOW);
							} else {
								// 新增订阅
								mHandler.sendEmptyMessage(HttpHandler.MESSAGE_ADD_FOLLOW);								
							};
							return true;
						}
					});
		}
		MenuItem itemRefresh = menu.add(getString(R.string.refresh));		
		itemRefresh.setIcon(R.drawable.ic_action_refresh_inverse);		
		itemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
		itemRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// update
				Bundle bundle = new Bundle();
				bundle.putString("query",mQuery);
				// A refresh always asks for the first page of the current query.
				bundle.putLong("currentpage",1);				
				refresh(bundle);
				return true;
			}
		});		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions at or beyond the job adapter's count belong to the endless adapter's extra row
		// and are ignored.
		if (position < mTweetJobAdapter.getCount()) {
			Job cJob = mTweetJobAdapter.getItem(position);

			Intent intent = new Intent(getActivity(), JobDetailActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean("isCirclejob", false);
			extras.putString("id", cJob.getId());
			// The detail screen gets the job's id and its full JSON, wrapped in a bundle under
			// "value".
			extras.putString("job", mGson.toJson(cJob));
			intent.putExtra("value", extras);
			startActivity(intent);
		}
	}

	class EndlessJobsAdapter extends EndlessAdapter {
		private Boolean isConnected;

		EndlessJobsAdapter(TweetJobListAdapter listwrapper) {
			super(listwrapper);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// 当准备读取下一页时的视觉效果
			TextView row = new TextView(getActivity());
			// The loading row fills the width and is 100 pixels tall.
			row.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 100));
			row.setGravity(Gravity.CENTER);
			row.setText(getString(R.string.loading));
			return row;
		}

		/**
		 * The returned value tells EndlessAdapter whether more data is coming. Both branches
		 * restart the loader with the same query and cursor, but only when connected and not done
		 * is mIsLoadMore set and true returned, so otherwise onLoadFinished does not append.
		 */
		@Override
		protected synchronized boolean startTrigger() {
			// http请求是否连接
			isConnected = ((ZenrivexApplication) getActivity().getApplication())
					.isConnected();
			boolean needLoadData = false;
			if (isConnected && !mIsLoadDone) {
				Bundle bundle = new Bundle();
				bundle.putString("query", mQuery);
				bundle.putLong("time", mLastItemTime);
				getLoaderManager().restartLoader(0, bundle,
						SearchAllJobsFragment.this);
				// 读取下一页
				mIsLoadMore = true;
				needLoadData = true;
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("query", mQuery);
				bundle.putLong("time", mLastItemTime);
				getLoaderManager().restartLoader(0, bundle,
						SearchAllJobsFragment.this);
				mIsLoadMore = false;
			}
			return needLoadData;
		}

	}
	private class HttpHandler extends Handler {
		/**
		 * Message codes that mHandler maps to AddFollowTask and DeleteFollowTask.
		 */
		public static final int MESSAGE_ADD_FOLLOW = 1;
		public static final int MESSAGE_DELETE_FOLLOW = 2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {			
			case MESSAGE_ADD_FOLLOW:
				// Cancelling the earlier task keeps at most one add task tracked at a time.
				if (mAddFollowTask != null) {
					mAddFollowTask.cancel(true);
					mAddFollowTask = null;
				}
				mAddFollowTask = new AddFollowTask();
				Tools.executeTask(mAddFollowTask);
				break;			
			case MESSAGE_DELETE_FOLLOW:
				if (mDeleteFollowTask != null) {
					mDeleteFollowTask.cancel(true);
					mDeleteFollowTask = null;
				}

				mDeleteFollowTask = new DeleteFollowTask();
				Tools.executeTask(mDeleteFollowTask);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 添加订阅
	 * */
	private class AddFollowTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Holds the exception from doInBackground for the failure toast; it stays null when
		 * addFollow returns false without throwing.
		 */
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;
			try {
				// Runs off the main thread and reads mQuery when the task runs.
				isSuccess = ((ZenrivexApplication) getActivity().getApplicationContext()).getHttpApi().addFollow(mQuery);
			}

			catch (Exception e) {
				mReason = e;
			}
			return isSuccess;
		}

		@Override
		public void onPostExecute(Boolean success) {
			// If the fragment has lost its activity, the result is dropped and hasFollowed stays
			// unchanged.
			if (getActivity() != null) {

				if (success) {
					hasFollowed = true;
					Toast.makeText(getActivity(),
							R.string.subscription_followed, Toast.LENGTH_SHORT)
							.show();
				} else {
					// A failed add leaves the query shown as not followed.
					hasFollowed = false;
					NotificationsUtil.ToastReasonForFailure(getActivity(),
							mReason);
				}
				refreshFollow();
				((SherlockFragmentActivity) getActivity())
						.setSupportProgressBarIndeterminateVisibility(false);
			}
		}

	}
	/**
	 * 删除订阅
	 * */
	private class DeleteFollowTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Exception from deleteFollow, shown by the failure toast.
		 */
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;
			try {
				isSuccess = ((ZenrivexApplication) getActivity().getApplicationContext()).getHttpApi().deleteFollow(mQuery);
			}

			catch (Exception e) {
				mReason = e;
			}
			return isSuccess;
		}

		@Override
		public void onPostExecute(Boolean success) {
			if (getActivity() != null) {

				if (success) {
					hasFollowed = false;
					Toast.makeText(getActivity(),
							R.string.subscription_unfollowed, Toast.LENGTH_SHORT)
							.show();
				} else {
					// A failed delete leaves the query shown as still followed.
					hasFollowed = true;
					NotificationsUtil.ToastReasonForFailure(getActivity(),
							mReason);
				}
				refreshFollow();
				((SherlockFragmentActivity) getActivity())
						.setSupportProgressBarIndeterminateVisibility(false);
			}
		}

	}

}
