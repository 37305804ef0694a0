/*
 * Shows the job posts of one company. Each row has the poster's avatar, verified badge, nickname,
 * content with HTML anchor tags removed, a time string, the company's insider count and avatars, a
 * marker for an attached image and an icon for the post's source. The Company given to the
 * constructor supplies the insider data for every row, so all rows show the same insiders. setData
 * replaces the items and appendData adds more after them. getAllData copies them out. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag.
 */
package com.zenrivex.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivex.android.R;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.model.Job;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.TimeUtil;
import com.zenrivex.android.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class CircleJobArrayAdapter extends ArrayAdapter<Job> {
    
    /**
     * Passed to TimeUtil to format the post time.
     */
    private Context mContext;
    
    private ImageFetcher imageFetcher;
    
    /**
     * Set only in the constructor; its insiders are the same for every row.
     */
    private Company mCurrentCompany;
    
    private final LayoutInflater mInflater;
    
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private ViewHolder holder;
    
    public CircleJobArrayAdapter(Context context, Company cCompany, ImageFetcher ifetch) {
        super(context, R.layout.listitem_circlejob);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageFetcher = ifetch;
        mCurrentCompany = cCompany;
    }

    /**
     * Clears first, so a null list leaves the adapter empty; jobs are added in list order.
     */
    public void setData(List<Job> data) {
        clear();
        if (data != null) {
            for (Job job : data) {
                add(job);
            }
        }
    }
    
    /**
     * Unlike setData this keeps the existing items and adds the new ones after them in order; null
     * does nothing.
     */
    public void appendData(List<Job> data){
        if (data != null) {
            for (Job d : data) {
                add(d);
            }
        }
    }
    
    /**
     * Returns a new list of the current items in adapter order; the Job objects are the same ones
     * the adapter holds.
     */
    public ArrayList<Job> getAllData(){
        ArrayList<Job> data = new ArrayList<Job>();
        for(int i = 0; i < getCount() ; i++){
            data.add(getItem(i));
        }
        return data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = mInflater.inflate(R.layout.listitem_circlejob, parent, false);
            holder = new ViewHolder();
            holder.avatarImageView = (ImageView) row.findViewById(R.id.circlejob_avatar);
            holder.avatarFootnoteImageView = (ImageView) row.findViewById(R.id.circlejob_ic_verified);
            holder.nameTextView = (TextView) row.findViewById(R.id.circlejob_txt_name);
            holder.contentTextView = (TextView) row.findViewById(R.id.circlejob_txt_content);
            holder.timeTextView = (TextView) row.findViewById(R.id.circlejob_txt_time);
            holder.insiderView1 = (ImageView) row.findViewById(R.id.circlejob_insider_avatar1);
            holder.insiderView2 = (ImageView) row.findViewById(R.id.circlejob_insider_avatar2);
            holder.insiderView3 = (ImageView) row.findViewById(R.id.circlejob_insider_avatar3);
            holder.numTextView = (TextView) row.findViewById(R.id.circlejob_insider_number);
            holder.picImageView = (ImageView) row.findViewById(R.id.circlejob_ic_img);
            holder.sourceImageView = (ImageView) row.findViewById(R.id.circlejob_ic_source);
            
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        
        
        Job job = getItem(position);
        
        
        // When the poster has no face, the no-photo drawable is set directly so a recycled row
        // does not keep the previous poster's avatar.
        if(job.getUser().getFace() != null){
            
            imageFetcher.loadThumbnailImage(job.getUser().getFace(), holder.avatarImageView,R.drawable.conn_no_photo);
        }else{
            holder.avatarImageView.setImageResource(R.drawable.conn_no_photo);
        }
        // INVISIBLE rather than GONE keeps the badge's space in the layout for unverified users.
        holder.avatarFootnoteImageView.setVisibility(Tools.isUserVerified(job.getUser()) ? View.VISIBLE : View.INVISIBLE);
        holder.nameTextView.setText(job.getUser().getNickname());
       
        
        // Anchor tags are stripped by Tools before the content is set as plain text.
        holder.contentTextView.setText(Tools.getStringWithoutHtmlATag(job.getContent()));
        
        // the time is usually seconds; anything not numeric goes to TimeUtil as is
        try{
            // A numeric time string is treated as seconds; "1400000000" becomes 1.4e12
            // milliseconds for TimeUtil.
            if(Double.valueOf(job.getTime())!=null){
                
                holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, Double.valueOf(job.getTime())*1000));
            }
        }catch(NumberFormatException ne){
            // A string that Double.valueOf cannot parse throws NumberFormatException, and this
            // branch passes the raw string to the String overload of getTimeStr instead.
            holder.timeTextView.setText(TimeUtil.getTimeStr(mContext, job.getTime()));
        }
        
        // The count comes from the company, not from the job, so it is identical on every row.
        holder.numTextView.setText(String.valueOf(mCurrentCompany.getInsiders().size()));
        
        // Each branch sets all three avatar views so recycled rows drop extra avatars; 3 or more
        // insiders fall to default and show the first three.
        switch(mCurrentCompany.getInsiders().size()){
           case 0:
               holder.insiderView1.setVisibility(View.GONE);
               holder.insiderView2.setVisibility(View.GONE);
               holder.insiderView3.setVisibility(View.GONE);
              break;
           case 1:
               holder.insiderView1.setVisibility(View.VISIBLE);
               holder.insiderView2.setVisibility(View.GONE);
               holder.insiderView3.setVisibility(View.GONE);
               imageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(0).getFace(), holder.insiderView1,R.drawable.conn_no_photo);
              break;
           case 2:
               holder.insiderView1.setVisibility(View.VISIBLE);
               holder.insiderView2.setVisibility(View.VISIBLE);
               holder.insiderView3.setVisibility(View.GONE);
               imageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(0).getFace(), holder.insiderView1,R.drawable.conn_no_photo);
               imageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(1).getFace(), holder.insiderView2,R.drawable.conn_no_photo);
              break;
           default:
            holder.insiderView1.setVisibility(View.VISIBLE);
            holder.insiderView2.setVisibility(View.VISIBLE);
            holder.insiderView3.setVisibility(View.VISIBLE);
            imageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(0).getFace(), holder.insiderView1,R.drawable.conn_no_photo);
            imageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(1).getFace(), holder.insiderView2,R.drawable.conn_no_photo);
            imageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(2).getFace(), holder.insiderView3,R.drawable.conn_no_photo);
              break;
        }
        // Only shows whether the job has a thumbnail; the thumbnail image itself is not loaded
        // here.
        if (job.getThumbnail() != null) {
            holder.picImageView.setVisibility(View.VISIBLE);
        }else{
            holder.picImageView.setVisibility(View.GONE);
        }
        // Sources are matched exactly against "sina" and "tencent_weibo"; any other value clears
        // the icon so a recycled row does not keep the previous source's icon.
        if(getItem(position).getSource().equals("sina")){
            holder.sourceImageView.setImageResource(R.drawable.ic_source_sina);
        }else if(getItem(position).getSource().equals("tencent_weibo")){
            holder.sourceImageView.setImageResource(R.drawable.ic_source_tencent);
        }else{
            holder.sourceImageView.setImageDrawable(null);
        }
        
        
        
        return row;
    }

    
    class ViewHolder {
        ImageView avatarImageView;
        ImageView avatarFootnoteImageView;
        TextView nameTextView;
        TextView contentTextView;
        TextView timeTextView;
        
        ImageView insiderView1;
        ImageView insiderView2;
        ImageView insiderView3;
        TextView numTextView;
        ImageView picImageView;
        
        ImageView sourceImageView;
    }
}
