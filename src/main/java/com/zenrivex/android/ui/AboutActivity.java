/*
 * Shows an about screen that lets the user follow one fixed server account and reports the outcome
 * in a toast. A click on the follow view cancels any earlier FollowUsTask and starts a new one
 * through Tools.executeTask. The task shows the action bar's indeterminate progress, calls
 * followAccount with ZenrivexConstants.OFFICAL_ACCOUNT_ID off the main thread, and hides the
 * progress again when it finishes. The home action calls toggle rather than navigating up.
 */
package com.zenrivex.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.ZenrivexConstants;
import com.zenrivex.android.error.ZenrivexServerException;
import com.zenrivex.android.util.LogUtils;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;

public class AboutActivity extends BaseSlideFragmentActivity {
	
	private static final String TAG = LogUtils.makeLogTag(AboutActivity.class);

	/**
	 * Holds the latest follow request so that a second click can cancel it before starting
	 * another.
	 */
	private FollowUsTask mFollowUsTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Progress starts hidden; FollowUsTask turns it on before the request and off after it.
		setSupportProgressBarIndeterminateVisibility(false);
		
        setContentView(R.layout.activity_about);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
	}
	
	public void onFollowusClick(View v) {
		
		// A cancelled AsyncTask skips onPostExecute, so only the newest request produces a toast.
		if ( mFollowUsTask != null ) {
			mFollowUsTask.cancel(true);
			mFollowUsTask = null;
		}
		
		mFollowUsTask = new FollowUsTask();
		Tools.executeTask(mFollowUsTask);
	}
	
	private class FollowUsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set only when followAccount throws; when the server simply answers false it stays null
		 * and no toast is shown.
		 */
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Starts false so that a thrown exception is reported as failure.
			Boolean isAcceptable = false;
			
			try {
				isAcceptable = ((ZenrivexApplication)getApplication()).getHttpApi().followAccount(ZenrivexConstants.OFFICAL_ACCOUNT_ID);
			} catch ( Exception e ) {
				mReason = e;
			}
			
			return isAcceptable;
		}
		
		@Override
		public void onPostExecute(Boolean isSuccess) {
			if ( null == AboutActivity.this ) {
				return;
			}
			
			if ( isSuccess ) {
				LogUtils.LOGV(TAG, "Follow is " + isSuccess);
				Toast.makeText(AboutActivity.this, getString(R.string.follow_account_success), Toast.LENGTH_SHORT).show();
			} else {
				if ( mReason != null ) {
					
					// A ZenrivexServerException is shown as the account already being followed;
					// any other exception gets the generic failure toast.
					if ( mReason instanceof ZenrivexServerException ) {
						
						Toast.makeText(AboutActivity.this, getString(R.string.follow_account_duplicate), Toast.LENGTH_SHORT).show();
						
					} else {
						
						NotificationsUtil.ToastReasonForFailure(AboutActivity.this, mReason);
						
					}
					
				}
			}
			
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            toggle();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
}
