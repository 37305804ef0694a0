/*
 * Builds the sliding menu list, with an optional profile header and seven fixed entries, and sends
 * each tap to the screen that entry stands for. onCreateView inflates both the header and the list
 * layout, and onActivityCreated later fills them, so the header view exists before it is used.
 * When a user is signed in, the header shows their thumbnail and nickname and opens their own
 * profile when tapped. The inner adapter inflates one row per entry and binds its icon and title.
 * Tapping the entry for the screen already showing only toggles the menu; other entries start
 * their screen.
 */
package com.zenrivex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.fb.UMFeedbackService;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.UIUtils;

/**
 * List Fragment for SlideMenu show all the menu item
 *
 */
public class SlideMenuListFragment extends ListFragment {

	/**
	 * Loads the header thumbnail; it is created in onActivityCreated and its cache is closed in
	 * onStop.
	 */
	private ImageFetcher mImageFetcher;
	private View mAvatarView;
	private ZenrivexApplication mApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent so it can later be passed to addHeaderView as a standalone row.
		mAvatarView = inflater.inflate(R.layout.menu_avatar, null);
		return inflater.inflate(R.layout.menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mImageFetcher = UIUtils.getImageFetcher(getActivity());
		mImageFetcher.setImageFadeIn(false);

		SlideMenuAdapter adapter = new SlideMenuAdapter(getActivity());
		mApp = (ZenrivexApplication) getActivity().getApplication();
		if (mApp.getCurrentUser() != null) {
			ImageView avatarImageView = (ImageView) mAvatarView
					.findViewById(R.id.menu_avatar);
			mImageFetcher.loadThumbnailImage(mApp.getCurrentUser().getFace(),
					avatarImageView, R.drawable.conn_no_photo);
			TextView nameText = (TextView) mAvatarView
					.findViewById(R.id.menu_username);
			nameText.setText(mApp.getCurrentUser().getNickname());

			// The header is added before setListAdapter further down, because older ListView
			// versions accept header views only before an adapter is set.
			getListView().addHeaderView(mAvatarView);

			mAvatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ProfileActivity.class);
					intent.putExtra("isself", true);
					startActivity(intent);
				}
			});
		}

		// The order of these adds fixes the row positions that onListItemClick switches on, so
		// adding, removing or reordering an item means changing those case numbers too.
		adapter.add(new SlideMenuItem(getString(R.string.job),
				R.drawable.ic_action_tie));
		adapter.add(new SlideMenuItem(getString(R.string.star),
				R.drawable.ic_action_fav));
		adapter.add(new SlideMenuItem(getString(R.string.subscription),
				R.drawable.ic_action_subscription));
		adapter.add(new SlideMenuItem(getString(R.string.message_center),
				R.drawable.ic_action_message));
		adapter.add(new SlideMenuItem(getString(R.string.setting),
				R.drawable.ic_action_settings));
		adapter.add(new SlideMenuItem(getString(R.string.feedback),
				R.drawable.ic_action_chat));
		adapter.add(new SlideMenuItem(getString(R.string.about),
				R.drawable.ic_action_info));

		setListAdapter(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skips closing when onActivityCreated has not yet created the fetcher.
		if (null != mImageFetcher) {
			mImageFetcher.closeCache();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions are counted as if the avatar header were row 0, also when no user is signed in
		// and it is not added: 1 job, 2 star, 3 subscription, 4 message center, 5 setting,
		// 6 feedback, 7 about.
		switch (position + 1 - l.getHeaderViewsCount()) {
		case 1:
		    // If the job home screen is already showing, only the menu is toggled. Otherwise home
		    // is started, and SINGLE_TOP reuses the existing instance instead of stacking a second
		    // copy when it is already on top of the task.
		    if(getActivity() instanceof HomeActivity) {
		        ((BaseSlideFragmentActivity) getActivity()).toggle();
		    } else {
	            Intent intent = new Intent(getActivity(), HomeActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(intent);
		    }
			break;
		case 2:
            if(getActivity() instanceof FavouriteJobsActivity) {
                ((BaseSlideFragmentActivity) getActivity()).toggle();
            } else {
                Intent intent = new Intent(getActivity(),
                        FavouriteJobsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
			break;
		case 3:
			if(getActivity() instanceof SubscriptionsActivity) {
                ((BaseSlideFragmentActivity) getActivity()).toggle();
            } else {
                Intent intent = new Intent(getActivity(),
                        SubscriptionsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
			break;
		case 4:
			if (getActivity() instanceof MessageActivity) {
				((BaseSlideFragmentActivity) getActivity()).toggle();
			} else {
				Intent intent = new Intent(getActivity(), MessageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case 5:
			// Unlike the other screen entries, settings is started without checking whether it is
			// already the current screen.
			Intent intent = new Intent(getActivity(), PreferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case 6:
			// Feedback opens the Umeng feedback screen with its back button visible, not one of
			// this app's activities.
			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(getActivity());
			break;
		case 7:
			if (getActivity() instanceof AboutActivity) {
				((BaseSlideFragmentActivity) getActivity()).toggle();
			} else {
				Intent intent_about = new Intent(getActivity(),
						AboutActivity.class);
				intent_about.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent_about);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Data Structure class for the items' Icon and Title 
	 * 
	 *
	 */
	private class SlideMenuItem {
		/**
		 * Title text shown in the row; the icon comes from iconRes.
		 */
		public String tag;
		public int iconRes;

		public SlideMenuItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/**
	 * The Adapter for the ListView
	 * 
	 *
	 */
	public class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {

		/**
		 * Resource id 0 is passed because getView inflates menu_row itself and does not use
		 * ArrayAdapter's default text view.
		 */
		public SlideMenuAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a missing row is inflated; recycled rows are reused. Icon and title are set on
			// every call, so a reused row never keeps another item's values.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.menu_row, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);

			return convertView;
		}
	}
}
