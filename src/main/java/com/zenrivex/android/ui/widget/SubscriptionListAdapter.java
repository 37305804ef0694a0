/*
 * Shows a list of tag strings, each with a checkbox that follows or unfollows the tag through the
 * application's HTTP API. A parallel list of FollowTag records holds each tag's follow flag in the
 * same order as the adapter items, so position i indexes both lists. A checkbox click stores the
 * row's tag in mCheckedTag and posts a message to HttpHandler, which starts an AddFollowTask or a
 * DeleteFollowTask. The task runs the request off the main thread, then updates the flag or binds
 * the rows again. The context must be a SherlockFragmentActivity, whose progress spinner the tasks
 * show while they run.
 */
package com.zenrivex.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.util.NotificationsUtil;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionListAdapter extends ArrayAdapter<String> {
	private final LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Index-aligned with the adapter items; only setData adds or removes entries, and every tag
	 * starts out followed.
	 */
	private ArrayList<FollowTag> mTags = new ArrayList<FollowTag>();
	/**
	 * Holds the tag of the last clicked row, which the next task to be built reads.
	 */
	private FollowTag mCheckedTag = null;
	/**
	 * A Handler made when the field is initialised binds to the constructing thread's Looper, so
	 * the adapter must be built on a thread that has one, such as the main thread.
	 */
	private HttpHandler mHandler = new HttpHandler();
	
	/**
	 * The most recent task of each kind, if there is one; it is replaced on each new request.
	 */
	private AddFollowTask mAddFollowTask = null;
	private DeleteFollowTask mDeleteFollowTask = null;
	
	public SubscriptionListAdapter(Activity context) {
		super(context, R.layout.listitem_subscription);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
	}
	
	public void setData(List<String> data) {
		clear();
		mTags.clear();
		if (data != null) {
			FollowTag tag;
			for (String str : data) {
				add(str);
				tag = new FollowTag();
				// Every tag in data is taken as followed, so all checkboxes start out checked.
				tag.setFollow(true);
				tag.setText(str);
				mTags.add(tag);
			}
		}
	}
	
	ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.listitem_subscription, parent, false);
			holder = new ViewHolder();
			holder.tagTextView = (TextView) view.findViewById(R.id.subscription_txt_tag);
			holder.followCheckbox = (CheckBox) view.findViewById(R.id.subscription_cb_followed);
			
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		// the checkbox carries the row position so the click handler finds the matching tag
		holder.followCheckbox.setTag(new Integer(position));
		
		holder.tagTextView.setText(getItem(position));
		// A clicked checkbox toggles itself at once, but the flag in mTags only changes when the
		// request succeeds.
		holder.followCheckbox.setChecked(mTags.get(position).isFollow());
		// A new listener is set on every bind and replaces the one left from the row's previous
		// position.
		holder.followCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each task takes mCheckedTag when it is made, so it must be set before the message
				// is sent.
				mCheckedTag = mTags.get((Integer) v.getTag());
				if (mCheckedTag.isFollow()) {
					// A followed tag asks for deletion, which matches the box having just become
					// unchecked.
					mHandler.sendEmptyMessage(HttpHandler.MESSAGE_DELETE_FOLLOW);
				} else {
					mHandler.sendEmptyMessage(HttpHandler.MESSAGE_ADD_FOLLOW);
				}
			}
			
		});
		
		return view;
	}
	
	class ViewHolder {
		TextView tagTextView;
		CheckBox followCheckbox;
	}
	
	/**
	 * Holds the follow flag and text of one tag; the flag matches the result of the last
	 * successful request for that tag.
	 */
	class FollowTag {
		boolean isFollow;
		String text;
		public boolean isFollow() {
			return isFollow;
		}
		public void setFollow(boolean isFollow) {
			this.isFollow = isFollow;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
	}
	
	/**
	 * Handles messages on the thread that owns its Looper, so the tasks are created and executed
	 * there.
	 */
	private class HttpHandler extends Handler {
		public static final int MESSAGE_ADD_FOLLOW = 0x01;
		public static final int MESSAGE_DELETE_FOLLOW = 0x02;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_ADD_FOLLOW:
				// A running task of the same kind is cancelled, with interruption, before the new
				// one starts; it still applies its own result when its request ends.
				if (mAddFollowTask != null) {
					mAddFollowTask.cancel(true);
					mAddFollowTask = null;
				}
				mAddFollowTask = (AddFollowTask) new AddFollowTask().execute();
				break;
			case MESSAGE_DELETE_FOLLOW:
				if (mDeleteFollowTask != null) {
					mDeleteFollowTask.cancel(true);
					mDeleteFollowTask = null;
				}
				mDeleteFollowTask = (DeleteFollowTask) new DeleteFollowTask().execute();
				break;
			default:
				break;
			}
		}
		
	}
	
	private class AddFollowTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;
		/**
		 * Copied when the task is built, so a later click that changes mCheckedTag does not change
		 * which tag this task handles.
		 */
		private final FollowTag mTag = mCheckedTag;
		
		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) mContext).setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;
			try {
				// The application context must be a ZenrivexApplication. Any exception counts as
				// failure and is kept in mReason for the toast.
				isSuccess = ((ZenrivexApplication) mContext.getApplicationContext())
						.getHttpApi().addFollow(mTag.getText());
			} catch (Exception e) {
				mReason = e;
				isSuccess = false;
			}

			return isSuccess;
		}
		
		@Override
		public void onPostExecute(Boolean isSuccess) {
			try {
				if (isSuccess) {
					// Rows are not bound again on success because the checkbox already shows
					// checked from the click.
					mTag.setFollow(true);
					Toast.makeText(mContext, R.string.subscription_followed, Toast.LENGTH_SHORT).show();
				} else {
					// On failure the rows are bound again, so the checkbox goes back to unchecked
					// to match the unfollowed state.
					notifyDataSetChanged();
					NotificationsUtil.ToastReasonForFailure(mContext, mReason);
				}
			} finally {
				((SherlockFragmentActivity) mContext).setSupportProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		public void onCancelled(Boolean isSuccess) {
			// A null result is treated as failure.
			onPostExecute(isSuccess != null && isSuccess);
		}
	}
	
	private class DeleteFollowTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;
		/**
		 * Takes the same snapshot of mCheckedTag as AddFollowTask does.
		 */
		private final FollowTag mTag = mCheckedTag;
		
		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) mContext).setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;
			try {
				isSuccess = ((ZenrivexApplication) mContext.getApplicationContext())
						.getHttpApi().deleteFollow(mTag.getText());
			} catch (Exception e) {
				mReason = e;
				isSuccess = false;
			}

			return isSuccess;
		}
		
		@Override
		public void onPostExecute(Boolean isSuccess) {
			try {
				if (isSuccess) {
					// The flag now matches the unchecked box that the click left behind.
					mTag.setFollow(false);
					Toast.makeText(mContext, R.string.subscription_unfollowed, Toast.LENGTH_SHORT).show();
				} else {
					// On failure the rows are bound again, so the checkbox goes back to checked,
					// since the tag is still followed.
					notifyDataSetChanged();
					NotificationsUtil.ToastReasonForFailure(mContext, mReason);
				}
			} finally {
				((SherlockFragmentActivity) mContext).setSupportProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		public void onCancelled(Boolean isSuccess) {
			onPostExecute(isSuccess != null && isSuccess);
		}
	}

}
