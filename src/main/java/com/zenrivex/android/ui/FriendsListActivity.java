/*
 * Hosts the friends-list layout under an action bar with an Up button, and finishes itself when Up
 * is pressed; other menu items go to the base class.
 */
package com.zenrivex.android.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;

public class FriendsListActivity extends BaseSlideFragmentActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "com.zenrivex.android.FriendsListActivity";
	private FriendsListFragment mFragment;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportProgressBarIndeterminateVisibility(false);
        setContentView(R.layout.activity_friendslist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The fragment comes from the inflated layout, looked up by android.R.id.list.
		mFragment = (FriendsListFragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.list);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True when this method handled the item, otherwise whatever the base class returns.
		boolean isSucess = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				isSucess = true;
				break;
			default:
				isSucess = super.onOptionsItemSelected(item);
				break;
		}
		return isSucess;
	}
	
}
