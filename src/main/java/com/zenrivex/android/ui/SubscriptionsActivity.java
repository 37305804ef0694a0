/*
 * Hosts the subscription list fragment inside the sliding-menu activity base and shows a
 * walkthrough overlay on the first visit. The overlay is hidden at once unless the application
 * still flags the first subscription launch. A tap on the overlay hides it and clears that flag,
 * so it stays hidden afterwards.
 */
package com.zenrivex.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;

public class SubscriptionsActivity extends BaseSlideFragmentActivity {
	private static final String TAG = "com.zenrivex.android.SubscriptionsActivity";
	private SubscriptionListFragment mFragment;
	RelativeLayout mWalkThoughLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSupportProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.activity_subscription);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		mFragment = (SubscriptionListFragment) fm.findFragmentById(android.R.id.list);
		mWalkThoughLayout=(RelativeLayout) findViewById(R.id.sub_walkthrough);
		if(!mApp.isFirstLaunchSub()){
			mWalkThoughLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens the sliding menu instead of navigating up.
			this.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Public with a single View parameter, the form that a layout's android:onClick attribute
	 * needs.
	 */
	public void onWalkThroughClick(View v){
		mWalkThoughLayout.setVisibility(View.GONE);
		mApp.setFirstLaunchSub(false);
	}
}
