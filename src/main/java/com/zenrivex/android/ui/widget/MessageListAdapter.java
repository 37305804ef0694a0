/*
 * Shows a mixed list of message objects in one row layout, and chooses what to show from each
 * item's runtime type. Five types are handled: NewCircleTweetMessage, NewTweetMessage,
 * SystemMessage, CommentMessage and UPMMessage. Each branch fills the same ViewHolder slots
 * (background, avatar, name, content, company line and time), and only circle tweets show the
 * company line. The read state sets the styling: a state equal to "read" picks the read background
 * and text colours, and any other value picks the unread ones. setData replaces the list, and
 * getView reuses rows through the holder kept in the view's tag.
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
import com.zenrivex.android.model.CommentMessage;
import com.zenrivex.android.model.NewCircleTweetMessage;
import com.zenrivex.android.model.NewTweetMessage;
import com.zenrivex.android.model.SystemMessage;
import com.zenrivex.android.model.UPMMessage;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.TimeUtil;
import com.zenrivex.android.util.Tools;

import java.util.List;

/**
 * The raw ArrayAdapter accepts any object, so getItem returns Object and each branch below casts
 * it to the type it tested.
 */
public class MessageListAdapter extends ArrayAdapter {
	/**
	 * Kept to look up colour resources and to pass to TimeUtil.getTimeStr.
	 */
	private Context mContext;
	
	private final LayoutInflater mInflater;
	private ImageFetcher imageFetcher;
	
	public MessageListAdapter(Context context, ImageFetcher imageFetcher) {
		super(context, R.layout.listitem_message);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.imageFetcher = imageFetcher;
		this.mContext = context;
	}
	
	/**
	 * Replaces all items in the given order; data must not be null because the loop iterates over
	 * it directly.
	 */
	public void setData(List data) {
		clear();
		for (Object message : data) {
			add(message);
		}
	}
	
	ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Rows are reused across message types, so each branch below must set every view it
		// depends on.
		if (view == null) {
			view = mInflater.inflate(R.layout.listitem_message, parent, false);
			holder = new ViewHolder();
			holder.container = (RelativeLayout) view.findViewById(R.id.message_container);
			holder.avatarImageView = (ImageView) view.findViewById(R.id.message_avatar);
			holder.nameTextView = (TextView) view.findViewById(R.id.message_txt_name);
			holder.contentTextView = (TextView) view.findViewById(R.id.message_txt_content);
			holder.companyTextView = (TextView) view.findViewById(R.id.message_txt_company);
			holder.timeTextView = (TextView) view.findViewById(R.id.message_txt_time);
			
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		// The types are tested in this order. An item that matches none of them leaves the row as
		// it was inflated or as it was last bound.
		if (getItem(position) instanceof NewCircleTweetMessage) {
			// Only an exact, case-sensitive "read" counts as read, and a null state throws
			// NullPointerException.
			holder.container.setBackgroundResource(((NewCircleTweetMessage)getItem(position)).getState().equals("read") ? 
					R.drawable.bg_listitem_message_read : R.drawable.bg_listitem_message_unread);
			imageFetcher.loadThumbnailImage(((NewCircleTweetMessage)getItem(position)).getTweet().getUser().getFace(), holder.avatarImageView, R.drawable.conn_no_photo);
			holder.nameTextView.setText(((NewCircleTweetMessage)getItem(position)).getTweet().getUser().getNickname());
			// Read rows use listitem_text for the name and text_gray for the content, while unread
			// rows use black for the name and listitem_text for the content.
			holder.nameTextView.setTextColor(mContext.getResources().getColor(((NewCircleTweetMessage)getItem(position)).getState().equals("read") ? 
					R.color.listitem_text : R.color.black));
			// Tweet content is passed through Tools.getStringWithoutHtmlATag before it is shown,
			// but comment and UPMMessage content below is shown as it is.
			holder.contentTextView.setText(Tools.getStringWithoutHtmlATag(((NewCircleTweetMessage)getItem(position)).getTweet().getContent()));
			holder.contentTextView.setTextColor(mContext.getResources().getColor(((NewCircleTweetMessage)getItem(position)).getState().equals("read") ? 
					R.color.text_gray : R.color.listitem_text));
			// It must be made visible here because every other branch hides it and rows are
			// reused.
			holder.companyTextView.setVisibility(View.VISIBLE);
			StringBuilder company = new StringBuilder();
			for (String c : ((NewCircleTweetMessage)getItem(position)).getTweet().getCompany())
				company.append(c + " ");
			holder.companyTextView.setText(company.toString());
			// The long literal makes the product a long, so a large int time does not overflow;
			// for example, 1500 becomes 1500000 before TimeUtil.getTimeStr gets it.
			holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, ((NewCircleTweetMessage)getItem(position)).getTime() * 1000L));
		} else if (getItem(position) instanceof NewTweetMessage) {
			holder.container.setBackgroundResource(((NewTweetMessage)getItem(position)).getState().equals("read") ? 
					R.drawable.bg_listitem_message_read : R.drawable.bg_listitem_message_unread);
			// Logs the state string each time a tweet message row is bound.
			Tools.debugLog("MessageListAdapter", "Message is " + ((NewTweetMessage)getItem(position)).getState());
			imageFetcher.loadThumbnailImage(((NewTweetMessage)getItem(position)).getTweet().getUser().getFace(), holder.avatarImageView, R.drawable.conn_no_photo);
			holder.nameTextView.setText(((NewTweetMessage)getItem(position)).getTweet().getUser().getNickname());
			holder.nameTextView.setTextColor(mContext.getResources().getColor(((NewTweetMessage)getItem(position)).getState().equals("read") ? 
					R.color.listitem_text : R.color.black));
			holder.contentTextView.setText(Tools.getStringWithoutHtmlATag(((NewTweetMessage)getItem(position)).getTweet().getContent()));
			holder.contentTextView.setTextColor(mContext.getResources().getColor(((NewTweetMessage)getItem(position)).getState().equals("read") ? 
					R.color.text_gray : R.color.listitem_text));
			holder.companyTextView.setVisibility(View.GONE);
			holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, ((NewTweetMessage)getItem(position)).getTime() * 1000L));
		} else if (getItem(position) instanceof SystemMessage) {
			holder.container.setBackgroundResource(((SystemMessage)getItem(position)).getState().equals("read") ? 
					R.drawable.bg_listitem_message_read : R.drawable.bg_listitem_message_unread);
			// System messages have no sender user, so the launcher icon and the zenrivex_assistant
			// string are shown as the avatar and name.
			holder.avatarImageView.setImageResource(R.drawable.ic_launcher);
			holder.nameTextView.setText(R.string.zenrivex_assistant);
			holder.nameTextView.setTextColor(mContext.getResources().getColor(((SystemMessage)getItem(position)).getState().equals("read") ? 
					R.color.listitem_text : R.color.black));
			holder.contentTextView.setText(((SystemMessage)getItem(position)).getText());
			holder.contentTextView.setTextColor(mContext.getResources().getColor(((SystemMessage)getItem(position)).getState().equals("read") ? 
					R.color.text_gray : R.color.listitem_text));
			holder.companyTextView.setVisibility(View.GONE);
			holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, ((SystemMessage)getItem(position)).getTime() * 1000L));
		} else if (getItem(position) instanceof CommentMessage) {
			holder.container.setBackgroundResource(((CommentMessage)getItem(position)).getState().equals("read") ? 
					R.drawable.bg_listitem_message_read : R.drawable.bg_listitem_message_unread);
			// The avatar and name come from the comment's user, not from a tweet's user.
			imageFetcher.loadThumbnailImage(((CommentMessage)getItem(position)).getComment().getUser().getFace(), holder.avatarImageView, R.drawable.conn_no_photo);
			holder.nameTextView.setText(((CommentMessage)getItem(position)).getComment().getUser().getNickname());
			holder.nameTextView.setTextColor(mContext.getResources().getColor(((CommentMessage)getItem(position)).getState().equals("read") ? 
					R.color.listitem_text : R.color.black));
			holder.companyTextView.setVisibility(View.GONE);
			holder.contentTextView.setText(((CommentMessage)getItem(position)).getComment().getContent());
			holder.contentTextView.setTextColor(mContext.getResources().getColor(((CommentMessage)getItem(position)).getState().equals("read") ? 
					R.color.text_gray : R.color.listitem_text));
			holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, ((CommentMessage)getItem(position)).getTime() * 1000L));
		} else if (getItem(position) instanceof UPMMessage) {
			holder.container.setBackgroundResource(((UPMMessage)getItem(position)).getState().equals("read") ? 
					R.drawable.bg_listitem_message_read : R.drawable.bg_listitem_message_unread);
			// The avatar and name come from getFrom_user.
			imageFetcher.loadThumbnailImage(((UPMMessage)getItem(position)).getFrom_user().getFace(), holder.avatarImageView, R.drawable.conn_no_photo);
			holder.nameTextView.setText(((UPMMessage)getItem(position)).getFrom_user().getNickname());
			holder.nameTextView.setTextColor(mContext.getResources().getColor(((UPMMessage)getItem(position)).getState().equals("read") ? 
					R.color.listitem_text : R.color.black));
			holder.companyTextView.setVisibility(View.GONE);
			holder.contentTextView.setText(((UPMMessage)getItem(position)).getText());
			holder.contentTextView.setTextColor(mContext.getResources().getColor(((UPMMessage)getItem(position)).getState().equals("read") ? 
					R.color.text_gray : R.color.listitem_text));
			holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, ((UPMMessage)getItem(position)).getTime() * 1000L));
		}
		
		return view;
	}
	
	/**
	 * Holds the six looked-up views of one row and is stored as that row's tag.
	 */
	class ViewHolder {
		RelativeLayout container;
		ImageView avatarImageView;
		TextView nameTextView;
		TextView timeTextView;
		TextView companyTextView;
		TextView contentTextView;
	}

}
