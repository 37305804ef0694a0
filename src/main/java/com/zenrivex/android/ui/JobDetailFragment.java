/*
 * Shows one job posting as a single list: a header row built from the poster, text, source, time
 * and thumbnail of the job, then one row per circle company showing its insiders, then the
 * comments on the job. setCurrentJob and setCircleCompany store the data, and onActivityCreated
 * builds the list only if a job is already set by then. Network work (loading comments, adding or
 * removing a star) is requested by sending a message to HttpHandler. The handler cancels any
 * earlier task of the same kind and starts a new AsyncTask. Each task's onPostExecute fills the
 * comment adapter or updates the star menu item and isStared, the flag that decides whether the
 * next star tap adds or removes.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.ZenrivexConstants;
import com.zenrivex.android.model.Comment;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.ui.widget.CommentListAdapter;
import com.zenrivex.android.ui.widget.MergeAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.TimeUtil;
import com.zenrivex.android.util.Tools;
import com.zenrivex.android.util.UIUtils;

import java.util.ArrayList;

/**
 * The host activity has to be a SherlockFragmentActivity, because every task casts getActivity()
 * to it to switch the progress indicator on and off.
 */
public class JobDetailFragment extends SherlockListFragment {
	private static final String TAG = "com.zenrivex.android.JobDetailFragment";
	/**
	 * Stays null until setCurrentJob; while it is null, onActivityCreated builds nothing and
	 * refreshFavourite does nothing.
	 */
	private Job mTweetJob = null;
	/**
	 * Mirrors whether the job is starred: it is set from the job's favorited flag in
	 * refreshFavourite and then by the star tasks' results, and it picks which message the star
	 * item sends.
	 */
	private boolean isStared = false;
	/**
	 * Created in onCreateOptionsMenu; the star tasks call setIcon on it in onPostExecute without a
	 * null check, so they rely on the menu existing.
	 */
	private MenuItem mStarItem;
	/**
	 * Defaults to an empty list, so initProfileLayout adds no company rows unless setCircleCompany
	 * supplies some.
	 */
	private ArrayList<Company> mCircleCompanyList = new ArrayList<Company>();
	private final Gson mGson = new Gson();
	private LayoutInflater mInflater = null;
	/**
	 * Holds the header view, the company rows and the comment adapter in that order;
	 * onListItemClick depends on the comments coming last.
	 */
	private MergeAdapter mAdapter = null;
	private CommentListAdapter mCommentAdapter = null;
	/**
	 * Built with the fragment, so it posts to the Looper of the thread that constructs the
	 * fragment; the tasks are started from there.
	 */
	private final HttpHandler mHandler = new HttpHandler();
	/**
	 * At most one task of each kind is tracked; starting a new one cancels and replaces the old
	 * one.
	 */
	private GetCommentsTask mGetCommentsTask = null;
	private AddStarTask mAddStarTask = null;
	private DeleteStarTask mDeleteStarTask = null;
	/**
	 * Obtained in onActivityCreated; both row builders use it, so they can only run after that.
	 */
	private ImageFetcher mImageFetcher;

	/**
	 * Keeps the ListFragment default view; all content is supplied through the list adapter in
	 * initProfileLayout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mInflater = this.getLayoutInflater(savedInstanceState);
		mImageFetcher = UIUtils.getImageFetcher(getActivity());
		// Thumbnails appear without a fade animation.
		mImageFetcher.setImageFadeIn(false);
		// Needed so onCreateOptionsMenu is called and the star item is added.
		setHasOptionsMenu(true);

		// initProfileLayout must come first: it creates mCommentAdapter, which GetCommentsTask
		// fills when it finishes.
		if (mTweetJob != null && getActivity()!=null) {
			this.initProfileLayout();
			this.refreshComments();
			this.refreshFavourite();
		}
	}

	@Override
	public void onStop() {
		Tools.debugLog(TAG, "onStop");
		super.onStop();
		if (mImageFetcher != null) {
			// Pending image fetches are cancelled; the fetcher stays usable when the screen starts
			// again.
			mImageFetcher.closeCache();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All tasks are cancelled and cleared when the fragment is destroyed, so results from them
		// are not expected after onDestroy. A stopped fragment lets them finish.
		this.cancelAllTasks();
	}

	/**
	 * cancel(true) also interrupts the background thread; clearing the references lets the next
	 * request start fresh.
	 */
	private void cancelAllTasks() {
		if (null != mGetCommentsTask) {
			mGetCommentsTask.cancel(true);
			mGetCommentsTask = null;
		}

		if (null != mAddStarTask) {
			mAddStarTask.cancel(true);
			mAddStarTask = null;
		}

		if (null != mDeleteStarTask) {
			mDeleteStarTask.cancel(true);
			mDeleteStarTask = null;
		}
	}

	/**
	 * Only stores the job and shows the list; the rows are built in initProfileLayout, so a job
	 * set after onActivityCreated needs that call and the refresh methods before it appears.
	 */
	public void setCurrentJob(Job tweetJob) {
		mTweetJob = tweetJob;
		this.setListShown(true);
	}

	/**
	 * Stores the list by reference; it takes effect the next time initProfileLayout runs.
	 */
	public void setCircleCompany(ArrayList<Company> circleCompanyList) {
		mCircleCompanyList = circleCompanyList;
	}

	/**
	 * Rebuilds the whole merged adapter on every call, so it can be run again when the job or the
	 * circle companies change.
	 */
	public void initProfileLayout() {
		mAdapter = new MergeAdapter();
		mAdapter.addView(createBasicLayout());
		for (Company company : mCircleCompanyList) {
			mAdapter.addView(createCircleCompanyProfile(company));
		}
		// Kept across rebuilds, so comments loaded before the circle companies arrive stay shown.
		if (mCommentAdapter == null)
			mCommentAdapter = new CommentListAdapter(getActivity());
		mAdapter.addAdapter(mCommentAdapter);
		setListAdapter(mAdapter);
		// Removing the divider lets the merged rows sit directly under one another.
		this.getListView().setDivider(null);
		this.getListView().setDividerHeight(0);
	}

	/**
	 * Needs mTweetJob and its user to be non-null; the view is inflated without a parent because
	 * it becomes a row of the merged adapter.
	 */
	private RelativeLayout createBasicLayout() {
		RelativeLayout r = (RelativeLayout) mInflater.inflate(
				R.layout.jobdetail_basicinfo, null);
		TextView nameTextView = (TextView) r.findViewById(R.id.jobdetail_txt_name);
		ImageView avatarImageView = (ImageView) r.findViewById(R.id.jobdetail_avatar);
		ImageView sinaImageView = (ImageView) r.findViewById(R.id.jobdetail_sinav);
		TextView companyTextView = (TextView) r.findViewById(R.id.jobdetail_company);
		ImageView companyImageView = (ImageView) r.findViewById(R.id.jobdetail_ic_company);
		TextView contentTextView = (TextView) r.findViewById(R.id.jobdetail_content);
		TextView sourceTextView = (TextView) r.findViewById(R.id.jobdetail_source);
		TextView timeTextView = (TextView) r.findViewById(R.id.jobdetail_time);
		ImageView contentImageView = (ImageView) r.findViewById(R.id.jobdetail_image);

		nameTextView.setText(mTweetJob.getUser().getNickname());
		mImageFetcher.loadThumbnailImage(mTweetJob.getUser().getFace(),
				avatarImageView, R.drawable.conn_no_photo);
		
		// Tapping the avatar opens the original job page in the web view, the same target as the
		// source label.
		avatarImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ZenrivexWebViewActivity.class);
				intent.setData(Tools.getOrigJobUriById(mTweetJob.getId()));
				startActivity(intent);
			}
		});
		
		// The first career entry wins, shown as company name plus department, so company A with
		// department B gives "A B"; otherwise the location is used, and with neither the company
		// icon is hidden. The verification block below can overwrite this text.
		if (mTweetJob.getUser().getCareer() != null
				&& mTweetJob.getUser().getCareer().size() > 0) {
			companyTextView.setText(mTweetJob.getUser().getCareer().get(0)
					.getCompany().getName()
					+ " "
					+ mTweetJob.getUser().getCareer().get(0).getDepartment());
		} else if (mTweetJob.getUser().getLocation() != null) {
			companyTextView.setText(mTweetJob.getUser().getLocation());
		} else {
			companyImageView.setVisibility(View.GONE);
		}

		// Sina info takes precedence; when it is absent, the Tencent info is read and has to be
		// non-null.
		if (mTweetJob.getUser().getSinainfo() != null) {
			if (mTweetJob.getUser().getSinainfo().isVerified() == true) {
				if (mTweetJob.getUser().getSinainfo().getVerified_type() == ZenrivexConstants.SINA_VERIFIED_CELEBRITY) {
					// verified_type = 0,个人认证；
					sinaImageView.setImageResource(R.drawable.ic_sinav);
				} else if (mTweetJob.getUser().getSinainfo()
						.getVerified_type() == ZenrivexConstants.SINA_VERIFIED_ENTERPRISE) {
					// verified_typ = 2，企业认证。
					sinaImageView
							.setImageResource(R.drawable.ic_sinav_company);
				}
				// A verified type that matches neither constant still shows the icon, with
				// whatever image the layout gives it.
				sinaImageView.setVisibility(View.VISIBLE);
				companyTextView.setText(mTweetJob.getUser().getSinainfo()
						.getVerified_reason());
			} else {
				sinaImageView.setVisibility(View.GONE);
			}
		} else {
			// The enterprise flag is checked before the VIP flag, so a user with both gets the
			// company badge; the reason is parsed as HTML and its links are made clickable.
			if (mTweetJob.getUser().getTencentweiboinfo().getIsent() != 0) {
				sinaImageView
						.setImageResource(R.drawable.ic_tencentv_company);
				sinaImageView.setVisibility(View.VISIBLE);
				companyTextView.setText(Html.fromHtml(mTweetJob.getUser()
						.getTencentweiboinfo().getVerified_reason()));
				companyTextView.setClickable(true);
				companyTextView.setMovementMethod(LinkMovementMethod
						.getInstance());

			} else if (mTweetJob.getUser().getTencentweiboinfo().getIsvip() != 0) {
				sinaImageView.setImageResource(R.drawable.ic_tencentv);
				sinaImageView.setVisibility(View.VISIBLE);
				companyTextView.setText(Html.fromHtml(mTweetJob.getUser()
						.getTencentweiboinfo().getVerified_reason()));
				companyTextView.setClickable(true);
				companyTextView.setMovementMethod(LinkMovementMethod
						.getInstance());

			} else {
				sinaImageView.setVisibility(View.GONE);
			}
		}
		
		// Anchor tags are stripped from the content before it is shown.
		contentTextView.setText(Tools.getStringWithoutHtmlATag(mTweetJob.getContent()));
		
		// Only these two source values set a label; any other value keeps the layout's text, and a
		// null source throws here.
		if (mTweetJob.getSource().equals("sina")) {
			sourceTextView.setText(this.getString(R.string.job_source_sina));

		} else if (mTweetJob.getSource().equals("tencent_weibo")) {
			sourceTextView.setText(this.getString(R.string.job_source_tencent));
		}
		sourceTextView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ZenrivexWebViewActivity.class);
				intent.setData(Tools.getOrigJobUriById(mTweetJob.getId()));
				startActivity(intent);
			}
		});
        // Underlined so the label reads as a link to the original post.
        sourceTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		// 获取Job发布时间段
		try{
			if (Double.valueOf(mTweetJob.getTime()) != null) {
				timeTextView.setText(TimeUtil.getTimeStr(getActivity(),
						Double.valueOf(mTweetJob.getTime()) * 1000));
			}				
		}catch(NumberFormatException e1){
			timeTextView.setText(TimeUtil.getTimeStr(getActivity(),
						mTweetJob.getTime()));
		}


		// The thumbnail row appears only when a thumbnail URL exists; tapping it opens the
		// full-size picture from getOrigpic in the image viewer.
		if (mTweetJob.getThumbnail() != null) {
			contentImageView.setVisibility(View.VISIBLE);
			mImageFetcher.loadThumbnailImage(mTweetJob.getThumbnail(), contentImageView,
					R.drawable.loading_bg);
			contentImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ImageViewerActivity.class);
					Tools.debugLog(TAG, mTweetJob.getOrigpic());
					intent.setData(Uri.parse(mTweetJob.getOrigpic()));
					startActivity(intent);
				}
			});
		} else {
			contentImageView.setVisibility(View.GONE);
		}
		return r;

	}

	
	/**
	 * The count shows every insider, but at most three avatars are filled, so five insiders show
	 * "5" and the first three faces. With no insiders, the avatars keep the visibility the layout
	 * gives them.
	 */
	public RelativeLayout createCircleCompanyProfile(final Company company) {
		RelativeLayout r = (RelativeLayout) mInflater.inflate(
				R.layout.jobdetail_circlecompanyinfo, null);
		RelativeLayout insiderLayout = (RelativeLayout) r.findViewById(R.id.jobdetail_insider);
		TextView companyNameTextView = (TextView) r.findViewById(R.id.jobdetail_insider_companyname);
		TextView insiderNumTextView = (TextView) r.findViewById(R.id.jobdetail_insider_number);
		ImageView insiderAvatarImageView1 = (ImageView) r.findViewById(R.id.jobdetail_insider_avatar1);
		ImageView insiderAvatarImageView2 = (ImageView) r.findViewById(R.id.jobdetail_insider_avatar2);
		ImageView insiderAvatarImageView3 = (ImageView) r.findViewById(R.id.jobdetail_insider_avatar3);

		companyNameTextView.setText(company.getName());
		insiderNumTextView.setText(String.valueOf(company.getInsiders().size()));

		switch (company.getInsiders().size()) {
		case 0:
			break;
		case 1:
			insiderAvatarImageView1.setVisibility(View.VISIBLE);
			insiderAvatarImageView2.setVisibility(View.GONE);
			insiderAvatarImageView3.setVisibility(View.GONE);
			mImageFetcher.loadThumbnailImage(company.getInsiders().get(0).getFace(), insiderAvatarImageView1, R.drawable.conn_no_photo);
			break;
		case 2:
			insiderAvatarImageView1.setVisibility(View.VISIBLE);
			insiderAvatarImageView2.setVisibility(View.VISIBLE);
			insiderAvatarImageView3.setVisibility(View.GONE);
			mImageFetcher.loadThumbnailImage(company.getInsiders().get(0).getFace(), insiderAvatarImageView1, R.drawable.conn_no_photo);
			mImageFetcher.loadThumbnailImage(company.getInsiders().get(1).getFace(), insiderAvatarImageView2, R.drawable.conn_no_photo);
			break;
		default:
			insiderAvatarImageView1.setVisibility(View.VISIBLE);
			insiderAvatarImageView2.setVisibility(View.VISIBLE);
			insiderAvatarImageView3.setVisibility(View.VISIBLE);
			mImageFetcher.loadThumbnailImage(company.getInsiders().get(0).getFace(), insiderAvatarImageView1, R.drawable.conn_no_photo);
			mImageFetcher.loadThumbnailImage(company.getInsiders().get(1).getFace(), insiderAvatarImageView2, R.drawable.conn_no_photo);
			mImageFetcher.loadThumbnailImage(company.getInsiders().get(2).getFace(), insiderAvatarImageView3, R.drawable.conn_no_photo);
			
			break;
		}
		
		// The whole insider list is passed as a JSON string under "users", inside a bundle stored
		// under "value".
		insiderLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent GotoFriendsList = new Intent(getActivity(),
						FriendsListActivity.class);
				Bundle bd = new Bundle();
				bd.putString("users", mGson.toJson(company.getInsiders()));
				GotoFriendsList.putExtra("value", bd);
				startActivity(GotoFriendsList);
			}
			
		});
		
		return r;
	}
	
	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item is added with a text title; refreshFavourite then sets its icon from the job's
		// favorited flag.
		mStarItem = menu.add(this.getString(R.string.star));
		mStarItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mStarItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The tap only posts a message; HttpHandler starts the matching task.
						if (isStared == true)
							mHandler.sendEmptyMessage(HttpHandler.MESSAGE_DELETE_STAR);
						else{
							mHandler.sendEmptyMessage(HttpHandler.MESSAGE_ADD_STAR);
						}
						return true;
					}
				});
		refreshFavourite();
	}
	
	/**
	 * Only comment rows respond; the header and company rows are ignored.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Tools.debugLog(TAG, "Position is " + position);
		// 点击评论，打开评论者资料
		if (mAdapter.getAdapter(position) instanceof CommentListAdapter) {
			// Comments are the last rows, so their index is the position minus the non-comment
			// rows. With a header and two company rows and five comments (eight rows), position 4
			// gives 4 - (8 - 5) = 1, the second comment.
			Tools.debugLog(TAG, "Comment Position is " + (position - (mAdapter.getCount() - mCommentAdapter.getCount())));
			Comment clickComment = mCommentAdapter.getItem(position - (mAdapter.getCount() - mCommentAdapter.getCount()));
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			Bundle bd = new Bundle();
			// The commenter is passed as JSON under "user", inside a bundle stored under "value".
			bd.putString("user", mGson.toJson(clickComment.getUser()));
			intent.putExtra("value", bd);
			startActivity(intent);
		} 
		
	}

	/**
	 * Each call restarts the load, cancelling a fetch that is still running.
	 */
	public void refreshComments() {
		mHandler.sendEmptyMessage(HttpHandler.MESSAGE_SEARCH_COMMENT);
	}

	/**
	 * Resets isStared from the job's flag and updates the icon only when the menu has already been
	 * created.
	 */
	public void refreshFavourite() {
		if (mTweetJob != null) {
			isStared = mTweetJob.getFavorited();
			if (mStarItem != null) {
				if (isStared)
					mStarItem.setIcon(R.drawable.ic_star_s);
				else
					mStarItem.setIcon(R.drawable.ic_star_n);
			}
		}
	}

	/**
	 * Message codes 0, 1 and 3 each cancel the running task of their kind and start a new one
	 * through Tools.executeTask; any other code is ignored.
	 */
	private class HttpHandler extends Handler {

		public static final int MESSAGE_SEARCH_COMMENT = 0;
		public static final int MESSAGE_ADD_STAR = 1;
		public static final int MESSAGE_DELETE_STAR = 3;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_SEARCH_COMMENT:
				if (null != mGetCommentsTask) {
					mGetCommentsTask.cancel(true);
					mGetCommentsTask = null;
				}
				mGetCommentsTask = new GetCommentsTask();
				Tools.executeTask(mGetCommentsTask);
				break;
			case MESSAGE_ADD_STAR:
				if (null != mAddStarTask) {
					mAddStarTask.cancel(true);
					mAddStarTask = null;
				}
				mAddStarTask = new AddStarTask();
				Tools.executeTask(mAddStarTask);
				break;
			case MESSAGE_DELETE_STAR:
				if (null != mDeleteStarTask) {
					mDeleteStarTask.cancel(true);
					mDeleteStarTask = null;
				}
				mDeleteStarTask = new DeleteStarTask();
				Tools.executeTask(mDeleteStarTask);
				break;
			default:
				break;
			}
		}

	}

	private class GetCommentsTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;
		private ArrayList<Comment> comments = null;

		/**
		 * The host activity must still be attached here and in onPostExecute, since getActivity()
		 * is cast without a null check.
		 */
		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs off the main thread; any exception, including a detached activity, is
				// stored in mReason and reported as failure.
				comments = ((ZenrivexApplication) (getActivity().getApplication()))
						.getHttpApi().getCommentByJobId(mTweetJob.getId())
						.getContent();
				return true;
			} catch (Exception e) {
				mReason = e;
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean issuccess) {
			try {
				if (issuccess == false) {
					NotificationsUtil.ToastReasonForFailure(getActivity(),
							mReason);
				} else {
					// A null list from a successful call keeps the comments already shown.
					if (comments != null) {
						mCommentAdapter.setData(comments);
						mAdapter.notifyDataSetChanged();
					}
					
				}
			} finally {
				((SherlockFragmentActivity) getActivity())
						.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Succeeds only when addLike returns true. A false return without an exception reaches
	 * onPostExecute with mReason still null.
	 */
	private class AddStarTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return ((ZenrivexApplication) (getActivity().getApplication()))
						.getHttpApi().addLike(mTweetJob.getId());
			} catch (Exception e) {
				mReason = e;
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean status) {
			try {
				if (status == true) {
					// On failure the icon and isStared go back to unstarred, and the reason toast
					// is followed by a generic failure toast.
					mStarItem.setIcon(R.drawable.ic_star_s);
					isStared = true;
					Toast.makeText(getActivity(), R.string.star_success,
							Toast.LENGTH_SHORT).show();
				} else {
					mStarItem.setIcon(R.drawable.ic_star_n);
					isStared = false;
					NotificationsUtil.ToastReasonForFailure(getActivity(),
							mReason);
					Toast.makeText(getActivity(), R.string.star_failed,
							Toast.LENGTH_SHORT).show();
				}
			} finally {
				((SherlockFragmentActivity) getActivity())
						.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Mirrors AddStarTask: success switches the item to unstarred, and failure restores the
	 * starred icon and sets isStared back to true.
	 */
	private class DeleteStarTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return ((ZenrivexApplication) (getActivity().getApplication()))
						.getHttpApi().deleteLike(mTweetJob.getId());
			} catch (Exception e) {
				mReason = e;
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean status) {
			try {
				if (status == true) {
					mStarItem.setIcon(R.drawable.ic_star_n);
					isStared = false;
					Toast.makeText(getActivity(), R.string.unstar_success,
							Toast.LENGTH_SHORT).show();
				} else {
					mStarItem.setIcon(R.drawable.ic_star_s);
					isStared = true;
					NotificationsUtil.ToastReasonForFailure(getActivity(),
							mReason);
					Toast.makeText(getActivity(), R.string.unstar_failed,
							Toast.LENGTH_SHORT).show();
				}
			} finally {
				((SherlockFragmentActivity) getActivity())
						.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}

}
