/*
 * Shows four message lists in a ViewPager and keeps the pager in step with the action bar's list
 * navigation: choosing an entry moves the pager, and swiping selects the matching entry. Each page
 * is a MessagesListFragment created for one message type. The intent action chooses the starting
 * tab, and the tab shown sets the sliding menu's touch mode.
 */
package com.zenrivex.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.zenrivex.android.R;
import com.zenrivex.android.ui.widget.TabFragmentAdapter;

public class MessageActivity extends BaseSlideFragmentActivity implements
		ViewPager.OnPageChangeListener, com.actionbarsherlock.app.ActionBar.OnNavigationListener {

	private static final String TAG = "com.zenrivex.android.MessageActivity";

	ActionBar mActionBar;

	ViewPager mPager;

	TabFragmentAdapter mAdapter;

	String mCurFilter;
	
	/**
	 * These indexes are shared by the pager, MessagePagerAdapter.getItem and the list navigation from
	 * R.array.message_navigation. Positions pass between them unchanged, so all three must keep
	 * the same order.
	 */
	private static final int TAB_MY = 0;
	private static final int TAB_SUB = 1;
	private static final int TAB_COMMENT = 2;
	private static final int TAB_SYSTEM = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setSupportProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.activity_message);
		FragmentManager fm = getSupportFragmentManager();

		mActionBar = getSupportActionBar();

		mPager = (ViewPager) findViewById(R.id.pager);
		// Pager setup and list navigation happen only when the layout contains the pager.
		if (mPager != null) {
			mPager.setAdapter(new MessagePagerAdapter(fm));
			mPager.setOnPageChangeListener(this);
			mPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
			mPager.setPageMargin(getResources().getDimensionPixelSize(
					R.dimen.page_margin_width));
			// The spinner entries come from R.array.message_navigation, so spinner position n is
			// the same as tab index n.
			SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this,
					R.array.message_navigation, android.R.layout.simple_list_item_1);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
		}

		// The launch action picks the first tab, so each kind of notification opens its own list;
		// for example, "...action.comment" opens TAB_COMMENT (2). Any other action leaves the
		// pager on tab 0.
		String action = getIntent().getAction();
		if (action != null) {
			if (action.equals("com.zenrivex.android.action.tweet_new"))
				mPager.setCurrentItem(TAB_SUB);
			else if (action.equals("com.zenrivex.android.action.circle_tweet_new"))
				mPager.setCurrentItem(TAB_MY);
			else if (action.equals("com.zenrivex.android.action.comment"))
				mPager.setCurrentItem(TAB_COMMENT);
			else if (action.equals("com.zenrivex.android.action.systemmessage"))
				mPager.setCurrentItem(TAB_SYSTEM);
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
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The spinner position is used directly as the page index, which relies on the shared tab
		// order; returning true marks the selection as handled.
		mPager.setCurrentItem(itemPosition);	    
		return true;
	}
	
	private class MessagePagerAdapter extends FragmentPagerAdapter {

		public MessagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Maps each tab index to the message type string its list loads: "circle_tweet_new",
		 * "tweet_new", "comment" or "system".
		 */
		@Override
		public Fragment getItem(int position) {
			MessagesListFragment messagefragment;
			switch(position) {
			case TAB_MY:
				messagefragment = MessagesListFragment.newInstance("circle_tweet_new");
				break;
			case TAB_SUB:
				messagefragment = MessagesListFragment.newInstance("tweet_new");
				break;
			case TAB_COMMENT:
				messagefragment = MessagesListFragment.newInstance("comment");
				break;
			case TAB_SYSTEM:
				messagefragment = MessagesListFragment.newInstance("system");
				break;
			default:
				// getCount returns 4, so only positions 0 to 3 are requested, and this branch,
				// which passes a null type, is not reached.
				messagefragment = MessagesListFragment.newInstance(null);
			}
			return messagefragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the spinner showing the page the user swiped to.
		getSupportActionBar().setSelectedNavigationItem(position);
		// sliding menu touch mode: 1 on the first tab, 0 on the others
		switch (position) {
		case TAB_MY:
			getSlidingMenu().setTouchModeAbove(1);
			break;
		case TAB_SUB:
			getSlidingMenu().setTouchModeAbove(0);
			break;
		case TAB_COMMENT:
			getSlidingMenu().setTouchModeAbove(0);
			break;
		case TAB_SYSTEM:
			getSlidingMenu().setTouchModeAbove(0);
			break;
		}
	}

}
