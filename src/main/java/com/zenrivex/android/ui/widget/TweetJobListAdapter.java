/*
 * Binds jobs to list rows: avatar, verified badge, nickname, content with HTML anchor tags
 * removed, relative time, a picture marker, a source icon and, only in the favorites list, a star
 * checkbox. setData and appendData fill the items and record the last added job's time for
 * getLastItemTime. A star click stores the row's job in mCheckedJob and posts a message to
 * HttpHandler, which starts an AddStarTask or DeleteStarTask. Each task calls the application's
 * HTTP API in the background, then sets the job's favorited flag and shows toasts on the handler's
 * thread. The context must be a SherlockFragmentActivity, because the tasks cast it to toggle the
 * progress spinner.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.TimeUtil;
import com.zenrivex.android.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class TweetJobListAdapter extends ArrayAdapter<Job> {

	private final LayoutInflater mInflater;
	private final ImageFetcher imageFetcher;

	private final Context mContext;

	/**
	 * Time string of the last job added; setData with a null or empty list clears the items but
	 * leaves this value unchanged.
	 */
	private String mLastItemTime;
	
	/**
	 * Set only by the constructor; it decides whether the star checkbox is shown at all.
	 */
	private boolean isFavList = false;
	
	/**
	 * A field, not a local, so it holds only the holder of the row bound most recently.
	 */
	ViewHolder holder;
	/**
	 * The job of the last clicked star. Each star task takes it when the task is made, so a later
	 * click does not change the job of a task already running.
	 */
	private Job mCheckedJob = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so star
	 * tasks are started from that thread.
	 */
	private final HttpHandler mHandler = new HttpHandler();
	/**
	 * Latest task of each kind, kept so that the next message of the same kind can cancel it.
	 */
	private AddStarTask mAddStarTask = null;
	private DeleteStarTask mDeleteStarTask = null; 

	public TweetJobListAdapter(Activity context, ImageFetcher imageFetcher, boolean isFavList) {
		super(context, R.layout.listitem_tweetjob);

		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageFetcher = imageFetcher;
		this.mContext = context;
		this.isFavList = isFavList;
	}

	public void setData(List<Job> data) {
		clear();
		if (data != null) {
			for (Job job : data) {
				add(job);
				mLastItemTime = job.getTime();
			}
		}
	}

	/**
	 * Keeps existing items: appending [a, b] to [x] gives [x, a, b], and mLastItemTime becomes b's
	 * time.
	 */
	public void appendData(List<Job> data) {
		if (data != null) {
			for (Job job : data) {
				add(job);
				mLastItemTime = job.getTime();
			}
		}
	}

	/**
	 * Returns a new list in adapter order; changing the list leaves the adapter alone, but its Job
	 * objects are the adapter's own.
	 */
	public ArrayList<Job> getAllData() {
		ArrayList<Job> data = new ArrayList<Job>();
		for (int i = 0; i < getCount(); i++) {
			data.add(getItem(i));
		}

		return data;
	}

	public String getLastItemTime() {
		return mLastItemTime;
	}

	/**
	 * Reuses convertView and its cached holder when given, otherwise inflates a row; every field
	 * is then rebound, since a recycled row still shows its previous job.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {

			// Passing parent with false takes the parent's layout params without attaching the
			// row, because the list attaches it itself.
			row = mInflater.inflate(R.layout.listitem_tweetjob, parent, false);

			holder = new ViewHolder();

			holder.avatarImageView = (ImageView) row
					.findViewById(R.id.tweetjob_avatar);
			holder.avatarFootnoteImageView = (ImageView) row
					.findViewById(R.id.tweetjob_ic_verified);
			holder.nameTextView = (TextView) row
					.findViewById(R.id.tweetjob_txt_name);

			holder.contentTextView = (TextView) row
					.findViewById(R.id.tweetjob_txt_content);
			holder.timeTextView = (TextView) row
					.findViewById(R.id.tweetjob_txt_time);
			holder.picImageView = (ImageView) row
					.findViewById(R.id.tweetjob_ic_img);
			holder.sourceImageView = (ImageView) row
					.findViewById(R.id.tweetjob_ic_source);

			holder.favCheckbox = (CheckBox) row
					.findViewById(R.id.tweetjob_cb_fav);
			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		// recycled rows must point at their current position
		holder.favCheckbox.setTag(new Integer(position));

		imageFetcher.loadThumbnailImage(getItem(position).getUser().getFace(),
				holder.avatarImageView, R.drawable.conn_no_photo);
		// INVISIBLE rather than GONE keeps the badge's space, so names line up whether or not the
		// user is verified.
		holder.avatarFootnoteImageView.setVisibility(Tools
				.isUserVerified(getItem(position).getUser()) ? View.VISIBLE
				: View.INVISIBLE);
		holder.nameTextView.setText(getItem(position).getUser().getNickname());
		holder.contentTextView.setText(Tools.getStringWithoutHtmlATag(getItem(position).getContent()));
		// A numeric time is read as seconds, for example "1380000000" becomes 1380000000000 ms; a
		// non-numeric string throws NumberFormatException and goes to the String overload instead.
		try{
			if (Double.valueOf(getItem(position).getTime()) != null) {
				holder.timeTextView.setText(TimeUtil.getTimeStr(mContext,
						Double.valueOf(getItem(position).getTime()) * 1000));
			}
		} catch (NumberFormatException e) {
			holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, getItem(position).getTime()));
		}

		// Only marks whether the job has a thumbnail; the picture itself is not loaded here.
		if (getItem(position).getThumbnail() != null) {
			holder.picImageView.setVisibility(View.VISIBLE);
		} else {
			holder.picImageView.setVisibility(View.GONE);
		}
		// Any source other than these two clears the icon, so a recycled row does not keep the
		// previous one.
		if(getItem(position).getSource().equals("sina")){
			holder.sourceImageView.setImageResource(R.drawable.ic_source_sina);
		} else if(getItem(position).getSource().equals("tencent_weibo")){
			holder.sourceImageView.setImageResource(R.drawable.ic_source_tencent);
		} else {
			holder.sourceImageView.setImageDrawable(null);
		}
		
		if(isFavList){
			holder.favCheckbox.setVisibility(View.VISIBLE);
			if(getItem(position).getFavorited() == true){
				holder.favCheckbox.setChecked(true);
			} else {
				holder.favCheckbox.setChecked(false);
			}
			
		} else {
			holder.favCheckbox.setVisibility(View.GONE);
		}
		// The listener chooses add or delete from the job's stored flag, not the checkbox state;
		// the flag changes only when a task finishes, so a second click before then sends the same
		// message again.
		holder.favCheckbox.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mCheckedJob = getItem((Integer) v.getTag());
				
				if(mCheckedJob.getFavorited()){
					mHandler.sendEmptyMessage(HttpHandler.MESSAGE_DELETE_STAR);
				} else {
					mHandler.sendEmptyMessage(HttpHandler.MESSAGE_ADD_STAR);
				}
				
			}
			
		});

		return row;
	}

	/**
	 * Stars the clicked job on the server and shows the progress spinner while the request runs.
	 */
	private class AddStarTask extends AsyncTask<Void, Void, Boolean> {
		private final Job mJob = mCheckedJob;

		/**
		 * Set when the request throws; it stays null when the API just returns false, and is
		 * passed to NotificationsUtil either way.
		 */
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) mContext)
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from the request leaves this false, so the UI step treats it as a
			// failure.
			Boolean isSuccess = false;

			/**
			 * send data to web
			 */
			try {
				isSuccess = ((ZenrivexApplication) mContext
						.getApplicationContext()).getHttpApi().addLike(
						mJob.getId());
			} catch (Exception e) {
				mReason = e;
			}

			return isSuccess;
		}

		@Override
		public void onPostExecute(Boolean isSuccess) {
			// The finally block hides the spinner even if showing a toast throws.
			try {
				// On success the clicked checkbox already shows the star, so no rebind is needed;
				// on failure the flag is reset and notifyDataSetChanged rebinds the rows to
				// uncheck it.
				if (isSuccess) {
					mJob.setFavorited(true);
					Toast.makeText(mContext, R.string.star_success,
							Toast.LENGTH_SHORT).show();

				} else {

					mJob.setFavorited(false);
					notifyDataSetChanged();
					NotificationsUtil.ToastReasonForFailure(mContext, mReason);
					Toast.makeText(mContext, R.string.star_failed,
							Toast.LENGTH_SHORT).show();

				}
			} finally {
				((SherlockFragmentActivity) mContext)
						.setSupportProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		public void onCancelled(Boolean isSuccess) {
			// A cancelled task still gets its background result here; a null result counts as
			// failure.
			onPostExecute(isSuccess != null && isSuccess);
		}
	}
	
	/**
	 * Unstars the clicked job. On failure it restores the local flag to starred.
	 */
	private class DeleteStarTask  extends AsyncTask<Void, Void, Boolean> {
		private final Job mJob = mCheckedJob;
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) mContext)
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;

			/**
			 * send data to web
			 */
			try {
				isSuccess = ((ZenrivexApplication) mContext
						.getApplicationContext()).getHttpApi().deleteLike(
						mJob.getId());
			} catch (Exception e) {
				mReason = e;
			}

			return isSuccess;
		}

		@Override
		public void onPostExecute(Boolean isSuccess) {
			try {
				// Mirrors AddStarTask: success clears the flag, failure sets it again and rebinds
				// the rows so the checkbox shows starred.
				if (isSuccess) {
					mJob.setFavorited(false);
					Toast.makeText(mContext, R.string.unstar_success,
							Toast.LENGTH_SHORT).show();

				} else {

					mJob.setFavorited(true);
					notifyDataSetChanged();
					NotificationsUtil.ToastReasonForFailure(mContext, mReason);
					Toast.makeText(mContext, R.string.unstar_failed,
							Toast.LENGTH_SHORT).show();

				}
			} finally {
				((SherlockFragmentActivity) mContext)
						.setSupportProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		public void onCancelled(Boolean isSuccess) {
			onPostExecute(isSuccess != null && isSuccess);
		}
	}

	/**
	 * Turns star clicks into tasks on the handler's thread; the two message codes only need to
	 * differ.
	 */
	private class HttpHandler extends Handler {

		public static final int MESSAGE_ADD_STAR = 1;
		public static final int MESSAGE_DELETE_STAR = 3;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_ADD_STAR:
				// Cancels the previous add before starting a new one; the cancelled add still
				// applies its own result when its request ends. An add and a delete can overlap.
				if (mAddStarTask != null) {
					// cancel(true) interrupts the running request; if that makes the call throw,
					// the old task reports a failure for its own job.
					mAddStarTask.cancel(true);
					mAddStarTask = null;
				}
				mAddStarTask = new AddStarTask();

				Tools.executeTask(mAddStarTask);

				break;

			case MESSAGE_DELETE_STAR:
				if (mDeleteStarTask != null) {
					mDeleteStarTask.cancel(true);
					mDeleteStarTask = null;
				}
				mDeleteStarTask = new DeleteStarTask();

				Tools.executeTask(mDeleteStarTask);

				break;
			}
		}
	}

	/**
	 * Stored as the row's tag, so each inflated row runs findViewById only once.
	 */
	class ViewHolder {
		ImageView avatarImageView;
		ImageView avatarFootnoteImageView;
		TextView nameTextView;		
		TextView contentTextView;
		TextView timeTextView;
		ImageView picImageView;
		ImageView sourceImageView;
		
		CheckBox favCheckbox;
	}
}
