/*
 * Binds a list of User objects to friend rows that each show an avatar thumbnail, a nickname and a
 * one-line subtitle. setData replaces the whole list. getView inflates a new row or reuses one,
 * and keeps its child views in a ViewHolder stored as the row's tag so that later binds skip the
 * lookups.
 */
package com.zenrivex.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivex.android.R;
import com.zenrivex.android.model.User;
import com.zenrivex.android.util.ImageFetcher;

import java.util.List;

public class FriendListAdapter extends ArrayAdapter<User> {
	
	private final LayoutInflater mInflater;
	private ImageFetcher imageFetcher;
	
	public FriendListAdapter(Context context, ImageFetcher imageFetcher) {
		super(context, R.layout.listitem_friend);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.imageFetcher = imageFetcher;
	}
	
	public void setData(List<User> data) {
		// Clearing first leaves the adapter holding exactly the given users, and a null list
		// leaves it empty.
		clear();
		if (data != null) {
			for (User user : data) {
				add(user);
			}
		}
	}
	
	ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A null convertView means there is no row to reuse, so one is inflated and its views are
		// looked up once; a reused row gives its holder back through getTag.
		if (view == null) {
			view = mInflater.inflate(R.layout.listitem_friend, parent, false);
			holder = new ViewHolder();
			holder.container = (RelativeLayout) view.findViewById(R.id.friend_container);
			holder.avatarImageView = (ImageView) view.findViewById(R.id.friend_avatar);
			holder.nameTextView = (TextView) view.findViewById(R.id.friend_txt_name);
			holder.contentTextView = (TextView) view.findViewById(R.id.friend_txt_title);
			
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		
		imageFetcher.loadThumbnailImage(getItem(position).getFace(), holder.avatarImageView, R.drawable.conn_no_photo);
		holder.nameTextView.setText(getItem(position).getNickname());
		
		// The subtitle takes the first source that matches: a verified Sina reason, then a Tencent
		// account with isent or isvip non-zero, then the first career entry; else it is empty.
		if (getItem(position).getSinainfo() != null && getItem(position).getSinainfo().isVerified()) {
			holder.contentTextView.setText(getItem(position).getSinainfo().getVerified_reason());
		} else if (getItem(position).getTencentweiboinfo() != null && 
				(getItem(position).getTencentweiboinfo().getIsent() != 0 || getItem(position).getTencentweiboinfo().getIsvip() != 0)) {
			holder.contentTextView.setText(getItem(position).getTencentweiboinfo().getVerified_reason());
		} else if (getItem(position).getCareer().size() > 0) {
			// The company name and department are joined by one space, so Acme and Sales give
			// "Acme Sales"; getCareer must return a non-null list because size is called on it.
			holder.contentTextView.setText(getItem(position).getCareer().get(0).getCompany().getName() + " " + getItem(position).getCareer().get(0).getDepartment());
		} else {
			// This is needed because a reused row would otherwise keep the previous user's
			// subtitle.
			holder.contentTextView.setText("");
		}
		
		return view;
	}
	
	class ViewHolder {
		RelativeLayout container;
		ImageView avatarImageView;
		TextView nameTextView;
		TextView timeTextView;
		TextView contentTextView;
	}

}
