/*
 * Shows endorsements in the comment row layout: the endorser's nickname, the endorsement text and
 * a time string. setData replaces the items. getView inflates a row only when none is recycled,
 * caches its three text views in a ViewHolder kept as the row's tag, and refills them from the
 * item at that position on every call.
 */
package com.zenrivex.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrivex.android.R;
import com.zenrivex.android.model.Endorse;
import com.zenrivex.android.util.TimeUtil;

import java.util.List;

public class EndorseListAdapter extends ArrayAdapter<Endorse> {

	private final LayoutInflater mInflater;

	/**
	 * Passed to TimeUtil when formatting times.
	 */
	private Context mContext;

	ViewHolder holder;

	public EndorseListAdapter(Context context) {
		super(context, R.layout.listitem_comment);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * Clears first, so a null list leaves the adapter empty; endorsements are added in list order.
	 */
	public void setData(List<Endorse> data) {
		clear();
		if (data != null) {
			for (Endorse endorse : data) {
				add(endorse);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			row = mInflater.inflate(R.layout.listitem_comment, parent, false);
			holder = new ViewHolder();
			holder.nameTextView = (TextView) row
					.findViewById(R.id.listitem_comments_name);
			holder.contentTextView = (TextView) row
					.findViewById(R.id.listitem_comments_content);
			holder.timeTextView = (TextView) row
					.findViewById(R.id.listitem_comments_time);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.nameTextView.setText(getItem(position).getUser().getNickname());
		// The endorsement's text goes into the view the layout names as comment content.
		holder.contentTextView.setText(getItem(position).getText());
		// Seconds become milliseconds in long arithmetic, so 1,400,000,000 s becomes 1.4e12 ms
		// without int overflow.
		holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, getItem(
				position).getTime() * 1000L));

		return row;
	}

	class ViewHolder {
		TextView nameTextView;
		TextView contentTextView;
		TextView timeTextView;
	}

}
