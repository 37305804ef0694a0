/*
 * Shows the signed-in user's subscription keywords, lets the user add one, and opens a job search
 * for a tapped keyword. All server work goes through the inner Handler. A MESSAGE_GET_FOLLOWS
 * message starts a task that fetches the keyword list and fills the adapter, and a
 * MESSAGE_ADD_FOLLOW message carrying a "keyword" starts a task that adds that keyword. The list
 * is first requested from onActivityCreated. The add dialog, opened from the action bar, posts its
 * message through its target fragment, and a successful add dismisses the dialog and requests the
 * list again. The fetched list is kept in mSubs, which item taps index into.
 */
package com.zenrivex.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.error.ZenrivexInputError;
import com.zenrivex.android.ui.widget.SubscriptionListAdapter;
import com.zenrivex.android.ui.widget.formedittext.FormEditText;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;

import java.util.ArrayList;

/**
 * Content fragment of SubscriptionsActivity for show a user's subscription list
 * 
 * @see SubscriptionsActivity
 *
 */
public class SubscriptionListFragment extends SherlockListFragment {
	private static final String TAG = "com.zenrivex.android.SubscriptionListFragment";
	/**
	 * The last non-empty keyword list fetched; it stays null until a fetch returns at least one
	 * keyword.
	 */
	ArrayList<String> mSubs = null;
	private SubscriptionListAdapter mSubsAdapter;
	/**
	 * Created along with the fragment, so its messages are handled on the looper of the thread
	 * that constructed the fragment, where the tasks are started.
	 */
	private final HttpHandler mHandler = new HttpHandler();
	/**
	 * Each task field holds the latest run, so the handler can cancel it before starting another
	 * of the same kind.
	 */
	private AddFollowTask mAddFollowTask = null;
	private GetFollowsTask mGetFollowsTask = null;
	AddSubscriptionDialogFragment mDialogFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Tools.debugLog(TAG, "onActivityCreated");
		setEmptyText(getString(R.string.subscription_empty));
		mDialogFragment = new AddSubscriptionDialogFragment();
		// The dialog reaches this fragment's handler through its target, which a recreated dialog
		// gets back too.
		mDialogFragment.setTargetFragment(this, 0);

		setHasOptionsMenu(true);

		mSubsAdapter = new SubscriptionListAdapter(getActivity());
		// Sets the list divider to the beige colour resource.
		getListView().setDivider(getResources().getDrawable(R.color.beige));
		// Goes through the handler instead of starting the task directly, so every fetch, first or
		// repeated, cancels the one before it.
		mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_FOLLOWS);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem addItem = menu.add(getString(R.string.subscription_add));
		addItem.setIcon(R.drawable.ic_action_add_to_queue_inverse);
		// add button should set as Always Show
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		addItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Shows the single dialog instance kept in mDialogFragment, with no tag.
						mDialogFragment.show(getFragmentManager(), null);
						return true;
					}
				});
	}

	/**
	 * Start the SearchAllJobsResultActivity to search the clicked
	 * subscription keyword
	 * 
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// start single real search job activity to handle search
		Intent intent = new Intent(getActivity(),
				SearchAllJobsResultActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		// The position is used directly as an index into mSubs, the same list handed to the
		// adapter, since this list has no header rows.
		intent.putExtra(SearchManager.QUERY, mSubs.get(position));
		intent.putExtra("from_subscription", true);
		startActivity(intent);
	}

	/**
	 * Background task to get this user's all subscription list
	 * 
	 *
	 */
	private class GetFollowsTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;
		private ArrayList<String> array = null;

		@Override
		public void onPreExecute() {
			// Hides the list behind the progress indicator until onPostExecute shows it again.
			setListShown(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				array = ((ZenrivexApplication) getActivity()
						.getApplicationContext()).getHttpApi().getFollows();
				return true;
			} catch (Exception e) {
				// Any failure is kept and the task returns false, so onPostExecute can report the
				// reason on the UI thread.
				mReason = e;
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean issuccess) {
			// A null activity means the fragment was detached while the request ran, so no view is
			// touched.
			if (getActivity() != null) {
				if (!issuccess) {
					setEmptyText(getString(R.string.subscription_empty));
					NotificationsUtil.ToastReasonForFailure(getActivity(),
							mReason);
				} else {
					// A null or empty result sets no adapter, so a first fetch with no keywords
					// leaves the empty text from onActivityCreated visible.
					if (array != null && array.size() > 0) {
						mSubs = array;
						mSubsAdapter.setData(mSubs);
						setListAdapter(mSubsAdapter);
					}
				}
				// Runs on success and on failure, so the progress indicator is always replaced by
				// the list or its empty text.
				setListShown(true);
			}
		}
	}

	/**
	 * Background task for add a new subscription for this user
	 * 
	 *
	 */
	private class AddFollowTask extends AsyncTask<String, Void, Boolean> {
		private Exception mReason = null;

		@Override
		public void onPreExecute() {
			((SherlockFragmentActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The server call's boolean becomes the task result; an exception turns into false
				// with the reason kept.
				return ((ZenrivexApplication) getActivity()
						.getApplicationContext()).getHttpApi().addFollow(
						params[0]);
			} catch (Exception e) {
				mReason = e;
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean isSuccess) {
			if (getActivity() != null) {
				if (isSuccess) {
					Toast.makeText(getActivity(),
							R.string.subscription_followed, Toast.LENGTH_SHORT)
							.show();

					// After a successful add, the dialog is closed (unless its button already
					// closed it) and the whole list is fetched again.
					if (mDialogFragment.isAdded())
						mDialogFragment.dismiss();
					mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_FOLLOWS);
				} else
					NotificationsUtil.ToastReasonForFailure(getActivity(),
							mReason);
				((SherlockFragmentActivity) getActivity())
						.setSupportProgressBarIndeterminateVisibility(false);
			}

		}
	}

	private class HttpHandler extends Handler {
		/**
		 * Message codes checked in handleMessage; MESSAGE_ADD_FOLLOW expects a "keyword" string in
		 * the message data.
		 */
		public static final int MESSAGE_ADD_FOLLOW = 1;
		public static final int MESSAGE_GET_FOLLOWS = 2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_ADD_FOLLOW:
				// A still-running add is cancelled before the new one starts; a cancelled
				// AsyncTask skips onPostExecute, so only the latest add reports its result.
				if (mAddFollowTask != null) {
					mAddFollowTask.cancel(true);
					mAddFollowTask = null;
				}

				// Read from the bundle that the dialog's positive button filled.
				String keyword = msg.getData().getString("keyword");
				mAddFollowTask = (AddFollowTask) new AddFollowTask()
						.execute(keyword);
				break;
			case MESSAGE_GET_FOLLOWS:
				if (mGetFollowsTask != null) {
					mGetFollowsTask.cancel(true);
					mGetFollowsTask = null;
				}
				mGetFollowsTask = new GetFollowsTask();
				Tools.executeTask(mGetFollowsTask);
				break;
			}
		}
	}

	/**
	 * DialogFragment for add a subscription
	 * 
	 *
	 */
	public static class AddSubscriptionDialogFragment extends DialogFragment {

		/**
		 * Looked up in onStart, once the dialog and its content view exist; the positive button's
		 * listener reads it when clicked.
		 */
		private FormEditText mEditText;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Inflated with no parent because the builder attaches it to the dialog.
			View view = inflater.inflate(R.layout.dialog_add_sub, null);
			builder.setView(view)
					.setMessage(R.string.subscription_dialog_addkeyword)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Text is sent only when the field's own validity test passes;
									// otherwise an input error toast is shown and no message is
									// posted.
									if (mEditText.testValidity()) {
										mEditText.setEnabled(false);

										// The add is handed to the target fragment's handler, set
										// in onActivityCreated, so the list fragment runs the task
										// and handles its result.
										Message msg = new Message();
										msg.what = HttpHandler.MESSAGE_ADD_FOLLOW;
										Bundle bundle = new Bundle();
										bundle.putString("keyword",
												mEditText.getText().toString());
										msg.setData(bundle);
										((SubscriptionListFragment) getTargetFragment()).mHandler.sendMessage(msg);

									} else {
										NotificationsUtil.ToastReasonForFailure(
												getActivity(),
												new ZenrivexInputError());
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									SubscriptionListFragment.AddSubscriptionDialogFragment.this
											.getDialog().cancel();

								}
							});

			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();

			// The AlertDialog's content is in place once the dialog has started, so the field is
			// looked up here instead of in onCreateDialog.
			mEditText = (FormEditText) this.getDialog().findViewById(
					R.id.adddialog_edit);
		}
	}
}
