/*
 * Hosts the FavouriteJobsFragment declared in its layout under the list id. The action bar's home
 * button calls the base activity's toggle instead of navigating up, and any other item goes to the
 * base class.
 */
package com.zenrivex.android.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;

public class FavouriteJobsActivity extends BaseSlideFragmentActivity {
	
	private static final String TAG = "com.zenrivex.android.searchresult";
	
	private FavouriteJobsFragment mFragment;
	
	@Override 
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setSupportProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.activity_favourite_jobs);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		mFragment = (FavouriteJobsFragment)getSupportFragmentManager().findFragmentById(android.R.id.list);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
