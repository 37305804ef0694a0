/*
 * Shows one type of stored message as a list and opens the related job detail screen when a
 * message is tapped. The type string comes from newInstance and is saved and restored with the
 * fragment's state. It is passed to a MessagesLoader, whose result is shown here, or the empty
 * text if nothing came back. An options menu item, after the user confirms, deletes the stored
 * messages and restarts the loader so the list reloads.
 */
package com.zenrivex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;
import com.zenrivex.android.loader.MessagesLoader;
import com.zenrivex.android.model.CommentMessage;
import com.zenrivex.android.model.NewCircleTweetMessage;
import com.zenrivex.android.model.NewTweetMessage;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.model.SystemMessage;
import com.zenrivex.android.model.UPMMessage;
import com.zenrivex.android.ui.widget.MessageListAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.Tools;
import com.zenrivex.android.util.UIUtils;

import java.util.ArrayList;

public class MessagesListFragment extends SherlockListFragment 
							implements LoaderManager.LoaderCallbacks<ArrayList<Object>>{
	private static final String TAG = "com.zenrivex.android.MessagesListFragment";

	private MessageListAdapter mMessagesAdapter;
	
	private ImageFetcher mImageFetcher;
	
	/**
	 * Records whether the last load returned at least one message.
	 */
	private boolean hasData;
	
	/**
	 * One of the type strings supplied by MessageActivity's adapter; it is null only if null was
	 * passed to newInstance.
	 */
	private String mMsgType;

	public static MessagesListFragment newInstance(String type) {
		MessagesListFragment fragment = new MessagesListFragment();
		// The type is kept in a plain field rather than fragment arguments, so it survives
		// re-creation only through onSaveInstanceState and the restore step in onActivityCreated.
		fragment.mMsgType = type;
		return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("msg_type", mMsgType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Tools.debugLog(TAG, "onActivityCreated");
		
		mImageFetcher = UIUtils.getImageFetcher(getActivity());
		// Images appear without a fade-in.
		mImageFetcher.setImageFadeIn(false);

    	setEmptyText(getString(R.string.empty_message));
    	
    	setHasOptionsMenu(true);
    	
		mMessagesAdapter = new MessageListAdapter(getActivity(), mImageFetcher);
		
		// Dividers are removed, so items lie directly against each other.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
				
    	// Start out with a progress indicator.
    	setListShown(false);
    	
    	// The type must be restored before the loader starts, because onCreateLoader reads the
    	// field.
    	if (savedInstanceState != null)
    		mMsgType = savedInstanceState.getString("msg_type");
    	Bundle bundle = new Bundle();
		bundle.putString("msg_type", mMsgType);
    	// Loader id 0 is the only loader here; initLoader reuses an existing loader with that id,
    	// so a re-created fragment gets the data it already loaded instead of starting a new load.
    	getLoaderManager().initLoader(0, bundle, this);

	}

	@Override
	public void onStop() {
		Tools.debugLog(TAG, "onStop");
		super.onStop();
		// The image cache is closed whenever the fragment stops.
		if (mImageFetcher != null)
			mImageFetcher.closeCache();
	}

	@Override
	public Loader<ArrayList<Object>> onCreateLoader(int loaderId, Bundle args) {
		// The args passed in are not used; the bundle is rebuilt from mMsgType, which holds the
		// same value that was placed in args.
		Bundle bundle = new Bundle();
		bundle.putString("msg_type", mMsgType);
		return new MessagesLoader(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Object>> loader,
			ArrayList<Object> msgs) {
		// Either null or an empty list leads to the empty state: the adapter is removed so that
		// the empty text appears in place of stale rows.
		if(msgs == null || msgs.size() == 0){
			setListAdapter(null);
			setEmptyText(getString(R.string.empty_message));
			hasData = false;
		} else {
			mMessagesAdapter.setData(msgs);
			setListAdapter(mMessagesAdapter);
			hasData = true;
		}
		// The list fades in only while the fragment is resumed; otherwise, for example when a
		// result arrives during re-creation, it is shown without animation.
		if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
		
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Object>> loader) {
		Tools.debugLog(TAG, "onLoaderReset");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds one always-visible action that deletes the stored messages once the user confirms.
		MenuItem item_emptyout = menu.add(getString(R.string.message_emptyout));
		item_emptyout.setIcon(R.drawable.ic_action_discard_inverse);
		item_emptyout.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item_emptyout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The delete call is given only the context, not mMsgType; the
								// toast reports whether it returned true.
								if (PushMessage.deleteAll(getActivity()))
								    Toast.makeText(getActivity(), MessagesListFragment.this.getString(R.string.success), Toast.LENGTH_SHORT).show();
								else
								    Toast.makeText(getActivity(), MessagesListFragment.this.getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
								Bundle bundle = new Bundle();
								bundle.putString("msg_type", mMsgType);
								// restartLoader, unlike initLoader, discards the old loader and
								// its data, so the list is reloaded from storage after the delete.
								getLoaderManager().restartLoader(0, bundle, MessagesListFragment.this);
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.setMessage(R.string.question_message_emptyout)
						.setTitle(R.string.title_message_emptyout);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each message kind is recognised by its runtime class; all three kinds that open a screen
		// put their details in a bundle under the extra "value" for JobDetailActivity.
		if (mMessagesAdapter.getItem(position) instanceof NewTweetMessage) {
			NewTweetMessage item = (NewTweetMessage) mMessagesAdapter.getItem(position);
			Intent notificationIntent_tweet = new Intent(getActivity(), JobDetailActivity.class);
			Bundle newjobbundle = new Bundle();
			newjobbundle.putString("msgtype", "tweet_new");
			newjobbundle.putString("msgid", item.getId());
			newjobbundle.putString("jobid", item.getTweet().getId());
			notificationIntent_tweet.putExtra("value", newjobbundle);
			startActivity(notificationIntent_tweet);
		} else if (mMessagesAdapter.getItem(position) instanceof NewCircleTweetMessage) {
			NewCircleTweetMessage item = (NewCircleTweetMessage) mMessagesAdapter.getItem(position);
			Intent notificationIntent_circle_tweet = new Intent(getActivity(), JobDetailActivity.class);
			Bundle newcirclejobbundle = new Bundle();
			// Circle tweets use the same "tweet_new" type as ordinary new tweets, so the detail
			// screen treats the two kinds alike.
			newcirclejobbundle.putString("msgtype", "tweet_new");
			newcirclejobbundle.putString("msgid", item.getId());
			newcirclejobbundle.putString("jobid", item.getTweet().getId());
			notificationIntent_circle_tweet.putExtra("value", newcirclejobbundle);
			startActivity(notificationIntent_circle_tweet);
		} else if (mMessagesAdapter.getItem(position) instanceof SystemMessage) {
			// not support view detail
		} else if (mMessagesAdapter.getItem(position) instanceof CommentMessage) {
			CommentMessage item = (CommentMessage) mMessagesAdapter.getItem(position);
			Intent notificationIntent_comment = new Intent(getActivity(), JobDetailActivity.class);
			Bundle commentbundle = new Bundle();
			commentbundle.putString("msgtype", "comment");
			commentbundle.putString("msgid", item.getId());
			// For a comment, the job to open is the comment's parent, not the comment itself.
			commentbundle.putString("jobid", item.getComment().getParent().getId());
			notificationIntent_comment.putExtra("value", commentbundle);
			startActivity(notificationIntent_comment);
		} else if (mMessagesAdapter.getItem(position) instanceof UPMMessage) {
			// not support view detail
		}
	}
}
