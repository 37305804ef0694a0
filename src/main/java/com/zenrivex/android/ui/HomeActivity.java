/*
 * Entry screen. It sends users who are not logged in to LoginActivity and unverified users to
 * EmailVerificationActivity, finishing itself in both cases. Otherwise it sets up Umeng analytics,
 * feedback and update checks, an optional walkthrough overlay, and a two-page ViewPager kept in
 * step with two action bar tabs. It then either starts PushService or offers to enable it. When
 * launched with the system-message action, a background task marks that message read on the server
 * and then in the local record.
 */
package com.zenrivex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.service.PushService;
import com.zenrivex.android.ui.widget.TabFragmentAdapter;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;

public class HomeActivity extends BaseSlideFragmentActivity implements
		ViewPager.OnPageChangeListener, ActionBar.TabListener {

	String mCurFilter;
	RelativeLayout mWalkThoughLayout;
	private static final String TAG = "com.zenrivex.android.Home";

	
	/** The {@link ViewPager} that will host the section contents. */
	ViewPager mPager;
	
	TabFragmentAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSupportProgressBarIndeterminateVisibility(false);
	    // These branches set no content view; finishing means Back from login or verification does
	    // not return to an empty home screen.
	    if (!mApp.isLogin()) {
			startActivity(new Intent(HomeActivity.this, LoginActivity.class));
			this.finish();
		} else if (!mApp.isEmailVerified()){
			startActivity(new Intent(HomeActivity.this, EmailVerificationActivity.class));
			this.finish();
		} else {
			
			MobclickAgent.onEvent(this, "apphome");
			setContentView(R.layout.activity_home);
			
			MobclickAgent.setDebugMode(false);
			/** Umeng Error Analytics */
			MobclickAgent.onError(this);
			MobclickAgent.updateOnlineConfig(this);
			
			UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
			/** Umeng Update Switch */
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.setUpdateAutoPopup(true);
			UmengUpdateAgent.update(this);
			
			mWalkThoughLayout = (RelativeLayout) findViewById(R.id.home_walkthrough);
			// The overlay stays only on the first home launch; onWalkThroughClick hides it and
			// clears the flag.
			if (!mApp.isFirstLaunchHome()) {
				mWalkThoughLayout.setVisibility(View.GONE);
			}
	
			
			FragmentManager fm = getSupportFragmentManager();
			mPager = (ViewPager) findViewById(R.id.pager);
			// Pager and tabs are built only if the layout has R.id.pager. Tabs are added in page
			// order, so tab position equals page index.
			if (mPager != null) {
				mPager.setAdapter(new HomePagerAdapter(fm));
				mPager.setOnPageChangeListener(this);
				mPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
				mPager.setPageMargin(getResources().getDimensionPixelSize(
						R.dimen.page_margin_width));
				final ActionBar actionBar = getSupportActionBar();
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				actionBar.addTab(actionBar.newTab().setText(R.string.job_my)
						.setTabListener(this));
				actionBar.addTab(actionBar.newTab().setText(R.string.job_all)
						.setTabListener(this));
			}
			// Start PushService if it set to be enabled
			if (((ZenrivexApplication)getApplicationContext()).isPushServiceEnable()) {
				Intent in = new Intent(HomeActivity.this, PushService.class);
				in.putExtra("command", "start");
				// Only this automatic start sends "connected"; the dialog's start omits it.
				in.putExtra("connected", true);
				startService(in);
			} else if (!((ZenrivexApplication)getApplicationContext()).isNolongerNofifyPush()){
				buildEnablePushServiceDialog();
			}
			
			handleMsgIntent(getIntent());
		}
	}
	
	private void handleMsgIntent(Intent intent) {
		// Only the system-message action triggers marking; its msgid extra goes to the task.
		if (intent.getAction() != null
				&& (intent.getAction().equals("com.zenrivex.android.action.systemmessage"))) {
			Tools.debugLog(TAG, intent.getStringExtra("msgid"));
			MarkMessageReadTask markmsg = new MarkMessageReadTask();
			markmsg.execute(new String[] { intent.getStringExtra("msgid") });
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Paired with onPageSelected: a tab tap moves the pager and a swipe selects the tab.
		mPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	/**
	 * Page 0 is CircleCompaniesFragment and any other position is SearchAllJobsFragment; getItem
	 * is only asked for pages the fragment manager does not already hold.
	 */
	private class HomePagerAdapter extends FragmentPagerAdapter {
		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			SherlockListFragment fragment = null;
			switch (position) {
			case 0:
				fragment = new CircleCompaniesFragment();
				break;
			default:
				fragment = new SearchAllJobsFragment();
				break;
			}
			return fragment;
		}

	}

	@Override
	public void onPageSelected(int position) {
		// Page 0 lets a swipe anywhere open the sliding menu, while page 1 leaves mid-screen
		// swipes to the pager.
		getSupportActionBar().setSelectedNavigationItem(position);
		// Sliding menu touch modes: 0 = margin, 1 = fullscreen
		switch (position) {
			case 0:
			   getSlidingMenu().setTouchModeAbove(1);
			   break;
			case 1:
			   getSlidingMenu().setTouchModeAbove(0);
			   break;
			default:
			   break;
		}
	}
	
	public void onWalkThroughClick(View v) {
		mWalkThoughLayout.setVisibility(View.GONE);
		// Stores the flag so the overlay stays hidden on later launches.
		mApp.setFirstLaunchHome(false);
      }
	
	/** Marks a pushed message as read on the server. */
	private class MarkMessageReadTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Kept from doInBackground so onPostExecute can update the local record.
		 */
		private String msgid = null; 
		private Exception mReason = null;

		public MarkMessageReadTask() {
		}

		public void onPreExecute() {
			HomeActivity.this.setSupportProgressBarIndeterminateVisibility(true);
		}

		/**
		 * Any exception is kept in mReason and the result stays false, so onPostExecute shows the
		 * failure toast.
		 */
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess = false;
			try {
				msgid = params[0];
				isSuccess = ((ZenrivexApplication)getApplication()).getHttpApi().markMessageState(msgid, "read");

			} catch (Exception e) {
				mReason = e;
			}
			return isSuccess;
		}

		public void onPostExecute(Boolean isSuccess) {
			try {
				if (isSuccess) {
					Tools.debugLog(TAG, "Read Message is " +  isSuccess);
					// The local record is marked read only after the server call succeeds.
					PushMessage.markMessageState(msgid, "read", HomeActivity.this);
				} else {
					NotificationsUtil.ToastReasonForFailure(HomeActivity.this,
							mReason);
				}
			} finally {
				// The finally block hides the spinner even if the local update or toast throws.
				HomeActivity.this.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/** Dialog to enable push service. */
	private void buildEnablePushServiceDialog() {
		// The positive button starts the service and writes both push preferences directly. The
		// negative button sets the opt-out flag that onCreate checks before showing this dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.pushservice_start, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent in = new Intent(HomeActivity.this, PushService.class);
				in.putExtra("command", "start");
				startService(in);
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit();
	    		edit.putBoolean("pushservice_enable",true);
	    		edit.putBoolean("nolonger_notify_push", false);
	    		edit.commit();
			}
		});
		builder.setNegativeButton(R.string.pushservice_nolonger, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((ZenrivexApplication)getApplicationContext()).setNolongerNofifyPush(true);
				dialog.cancel();

			}
		});
		builder.setMessage(R.string.question_enable_pushservice)
				.setTitle(R.string.title_check_pushservice);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
}
