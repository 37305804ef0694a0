/*
 * Renders a user's profile as a single list backed by a MergeAdapter. A header view with name,
 * avatar, first career entry, location, verification badge and description comes first. It is
 * followed by an education section and a career section, each made of a label view plus its own
 * list adapter. setCurrentUser must supply the user before onActivityCreated, or the host activity
 * is finished. Endorsements are fetched by GetEndorsesTask, which is started through HttpHandler
 * when refreshEndorses posts a message, and are shown through mEndorseAdapter. Tapping an
 * endorsement opens ProfileActivity for the endorsing user.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.gson.Gson;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.Endorse;
import com.zenrivex.android.model.User;
import com.zenrivex.android.ui.widget.CareerInfoListAdapter;
import com.zenrivex.android.ui.widget.EducationInfoListAdapter;
import com.zenrivex.android.ui.widget.EndorseListAdapter;
import com.zenrivex.android.ui.widget.MergeAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.LogUtils;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.UIUtils;

import java.util.ArrayList;

public class BasicProfileFragment extends SherlockListFragment {
	
	private static final String TAG = LogUtils.makeLogTag(BasicProfileFragment.class);
	
    /**
     * Set by setCurrentUser and read by every create method and by GetEndorsesTask; it must be
     * non-null by onActivityCreated.
     */
    private User mCurrentUser = null;
    
    private boolean isSelf = false;
    
    private ImageFetcher mImageFetcher;
    
    private final Gson mGson = new Gson();
    
    private LayoutInflater mInflater = null;
    
    /**
     * Rows appear in the order of the addView and addAdapter calls: header, education label,
     * education rows, career label, career rows, and then the endorse label and rows when
     * createEndorseInfo adds them.
     */
    private MergeAdapter mAdapter = null;
    
    /**
     * Null until createEndorseInfo runs; onListItemClick and GetEndorsesTask read it.
     */
    private EndorseListAdapter mEndorseAdapter = null;
    
    /**
     * Handler that starts the endorse loading.
     */
    private final HttpHandler mHandler = new HttpHandler();
    
    /**
     * Get Endorses Task.
     */
    private GetEndorsesTask mGetEndorsesTask = null;
    
    public BasicProfileFragment() {}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Kept in a field because each create method inflates its own layout with it.
		mInflater = this.getLayoutInflater(savedInstanceState);
		
		mImageFetcher = UIUtils.getImageFetcher(getActivity());
		mImageFetcher.setImageFadeIn(false);
		
		setHasOptionsMenu(true);
		
		mAdapter = new MergeAdapter();
		
		// With no user there is nothing to render, so the host activity is closed before any
		// layout is inflated.
		if ( mCurrentUser == null ) {
			getActivity().finish();
			return;
		}
		
		// The order of these calls fixes the order of the sections in the list.
		createBasicLayout();
		
		createEducationInfo();
		
		createCareerInfo();
		
		setListAdapter(mAdapter);
		
		// Clearing the divider and setting its height to 0 lets the merged sections sit flush
		// against each other.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
	}
	
	@Override
	public void onStop() {
		LogUtils.LOGV(TAG, "onStop");
		super.onStop();
		
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
		
		// Cancelling the task stops its onPostExecute from touching the adapter and the activity's
		// progress bar after the fragment has stopped.
		cancelAllTasks();
	}
	
	private void cancelAllTasks() {
		if (mGetEndorsesTask != null ) {
			mGetEndorsesTask.cancel(true);
			mGetEndorsesTask = null;
		}
	}
	
	/**
	 * Must be called before the fragment's activity is created, because onActivityCreated reads
	 * the user.
	 */
	public void setCurrentUser(User user, boolean self) {
		this.isSelf = self;
		this.mCurrentUser = user;
	}
	
	private void createBasicLayout() {
		RelativeLayout r = (RelativeLayout)mInflater.inflate(R.layout.profile_basicinfo, null);
		
		TextView nameTextView = (TextView) r.findViewById(R.id.profiledetail_txt_name);
		ImageView avatarImageView = (ImageView) r.findViewById(R.id.profiledetail_avatar);
		ImageView sinaImageView = (ImageView) r.findViewById(R.id.profiledetail_sinav);
		TextView companyTextView =  (TextView) r.findViewById(R.id.profiledetail_company);
		ImageView companyImageView =  (ImageView) r.findViewById(R.id.profiledetail_ic_company);
		TextView positionTextView = (TextView) r.findViewById(R.id.profiledetail_position);
		ImageView positionImageView = (ImageView) r.findViewById(R.id.profiledetail_ic_position);
		TextView descriptionTextView =  (TextView) r.findViewById(R.id.profiledetail_description);
		
		nameTextView.setText(mCurrentUser.getNickname());
		mImageFetcher.loadThumbnailImage(mCurrentUser.getFace(), avatarImageView, R.drawable.conn_no_photo);
		
		
		// Only the first career entry is used; for example, company name "Foo" and department
		// "Dev" give the text "Foo Dev".
		if ( mCurrentUser.getCareer() != null && mCurrentUser.getCareer().size() > 0 ) {
			companyTextView.setText(mCurrentUser.getCareer().get(0).getCompany().getName() + " " + mCurrentUser.getCareer().get(0).getDepartment());
		} else {
			companyTextView.setVisibility(View.GONE);
			companyImageView.setVisibility(View.GONE);
		}
		
		if ( mCurrentUser.getLocation() != null ) {
			positionTextView.setText(mCurrentUser.getLocation());
			positionImageView.setVisibility(View.VISIBLE);
		} else {
			positionTextView.setVisibility(View.GONE);
			positionImageView.setVisibility(View.GONE);
		}
		
		// When getSinainfo exists, isVerified decides the badge and its verified reason replaces
		// the company text. Otherwise getTencentweiboinfo decides. The visibility set above is
		// left unchanged, so a company line hidden there stays hidden.
		if ( mCurrentUser.getSinainfo() != null ) {
			if ( mCurrentUser.getSinainfo().isVerified() ) {
				sinaImageView.setVisibility(View.VISIBLE);
				companyTextView.setText(mCurrentUser.getSinainfo().getVerified_reason());
			} else {
				sinaImageView.setVisibility(View.GONE);
			}
		} else {
			if ( mCurrentUser.getTencentweiboinfo().getIsent() != 0 ) {
				sinaImageView.setVisibility(View.VISIBLE);
				companyTextView.setText(mCurrentUser.getTencentweiboinfo().getVerified_reason());
			} else {
				// A non-zero getIsent or getIsvip each shows the badge with the same verified
				// reason.
				if ( mCurrentUser.getTencentweiboinfo().getIsvip() != 0 ) {
					sinaImageView.setVisibility(View.VISIBLE);
					companyTextView.setText(mCurrentUser.getTencentweiboinfo().getVerified_reason());
				} else {
					sinaImageView.setVisibility(View.GONE);
				}
			}
		}
		
		// The description is taken only from getSinainfo.
		if ( mCurrentUser.getSinainfo() != null && mCurrentUser.getSinainfo().getDescription() != null ) {
			descriptionTextView.setText(mCurrentUser.getSinainfo().getDescription());
		} else {
			descriptionTextView.setVisibility(View.GONE);
		}
		mAdapter.addView(r);
	}
	
	private void createEducationInfo() {
		RelativeLayout r = (RelativeLayout)mInflater.inflate(R.layout.sectionitem_profileinfo, null);
		
		TextView sectionLabelTextView = (TextView) r.findViewById(R.id.profiledetail_recommendation_label);
		sectionLabelTextView.setText(R.string.profile_edu);
		mAdapter.addView(r);
		
		EducationInfoListAdapter eduApdater = new EducationInfoListAdapter(getActivity());
		// The education and career adapters get their data once here and are not refreshed later.
		eduApdater.setData(mCurrentUser.getEducation());
		
		mAdapter.addAdapter(eduApdater);
	}
	
	private void createCareerInfo() {
		RelativeLayout r = (RelativeLayout)mInflater.inflate(R.layout.sectionitem_profileinfo, null);
		
		TextView sectionLabelTextView = (TextView) r.findViewById(R.id.profiledetail_recommendation_label);
		sectionLabelTextView.setText(R.string.profile_pro);
		mAdapter.addView(r);
		
		CareerInfoListAdapter carAdapter = new CareerInfoListAdapter(getActivity());
		carAdapter.setData(mCurrentUser.getCareer());
		
		mAdapter.addAdapter(carAdapter);
	}
	
	/**
	 * Adds the endorse label and an empty mEndorseAdapter; its rows appear only after
	 * GetEndorsesTask calls setData.
	 */
	private void createEndorseInfo() {
		RelativeLayout r = (RelativeLayout)mInflater.inflate(R.layout.sectionitem_profileinfo, null);
		
		TextView sectionLabelTextView = (TextView) r.findViewById(R.id.profiledetail_recommendation_label);
		sectionLabelTextView.setText(R.string.profile_recommand);
		mAdapter.addView(r);
		
		mEndorseAdapter = new EndorseListAdapter(getActivity());
		
		mAdapter.addAdapter(mEndorseAdapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		LogUtils.LOGV(TAG, "Position is " + position);
		
		// getAdapter picks the sub-adapter that owns the row. Endorse rows are the last ones, so
		// their index is position minus the rows before them: with 20 rows and 5 endorsements,
		// position 17 gives 17 - (20 - 5) = 2.
		if ( mAdapter.getAdapter(position) instanceof EndorseListAdapter ) {
			LogUtils.LOGV(TAG, "Endorse Position is " + String.valueOf(position - (mAdapter.getCount() - mEndorseAdapter.getCount())));
			Endorse clickEndorse = mEndorseAdapter.getItem((position - (mAdapter.getCount() - mEndorseAdapter.getCount())));
			
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			Bundle bundle = new Bundle();
			
			// The endorsing user travels as JSON under "user", inside a Bundle stored as the
			// "value" extra.
			bundle.putString("user", mGson.toJson(clickEndorse.getUser()));
			
			intent.putExtra("value", bundle);
			
			startActivity(intent);
		}
	}
	
	public void refreshEndorses() {
		// Posting a message means the task is started on the Looper thread the handler was created
		// with, not on the caller's thread.
		mHandler.sendEmptyMessage(HttpHandler.MESSAGE_SEARCH_ENDORSE);
	}
	
	/**
	 *
	 * The Http Handler.
	 *
	 */
	private class HttpHandler extends Handler {
		/**
		 * Message Type: load the endorses.
		 */
		public static final int MESSAGE_SEARCH_ENDORSE = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case MESSAGE_SEARCH_ENDORSE:
					
					// Only one endorse request runs at a time; a new refresh cancels the previous
					// one.
					if ( mGetEndorsesTask != null ) {
						mGetEndorsesTask.cancel(true);
						mGetEndorsesTask = null;
					}
					// execute returns the task itself, hence the cast; this path calls execute
					// directly instead of Tools.executeTask.
					mGetEndorsesTask = (GetEndorsesTask) new GetEndorsesTask().execute();
					break;
				default:
					break;
			}
		}
	}
	
	private class GetEndorsesTask extends AsyncTask<Void, Void, ArrayList<Endorse>> {
		/**
		 * get endorses failed reason.
		 */
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected ArrayList<Endorse> doInBackground(Void... params) {
			// A null result signals failure, and mReason holds the exception if one was thrown.
			ArrayList<Endorse> endorses = null;

			try {
				endorses = ((ZenrivexApplication) getActivity().getApplication()).getHttpApi().getEndorseByUserId(mCurrentUser.getId());
			} catch (Exception e) {
				mReason = e;
			}

			return endorses;
		}
		
		@Override
		public void onPostExecute(ArrayList<Endorse> endorses) {
			// The finally block hides the progress bar even if setData or the toast throws.
			try {
		    	if (endorses != null) {
		    		mEndorseAdapter.setData(endorses);
		    		
		    		mAdapter.notifyDataSetChanged();
		    	} else {
		    		// A null list with no exception shows no message.
		    		if (mReason != null) {
		    			NotificationsUtil.ToastReasonForFailure(BasicProfileFragment.this.getActivity(), mReason);
		    		}
		    	}
	
			} finally {
				((SherlockFragmentActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
