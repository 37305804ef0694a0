/*
 * Shows companies as list rows, each with the company name, an open-job count and the company's
 * insiders as a count plus up to three avatar thumbnails. The owner fills the adapter with setData
 * and can copy the current items back out with getAllData. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag. Because a recycled row still carries the previous company's
 * state, each call sets visibility and content for every view again. Avatar images are requested
 * through the ImageFetcher passed to the constructor.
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
import com.zenrivex.android.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public class CircleCompanyListAdapter extends ArrayAdapter<Company> {
    
    /**
     * Loads insider avatar thumbnails into the row's image views, passing the no-photo drawable
     * along with each request.
     */
    private ImageFetcher imageFetcher;
    
    private final LayoutInflater mInflater;
    
    /**
     * Used only to read string resources for the job label.
     */
    private Context mContext;
    
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    ViewHolder holder;
    
    public CircleCompanyListAdapter(Context context,ImageFetcher iFetcher) {
        super(context, R.layout.listitem_circlecompany);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageFetcher = iFetcher;
        mContext = context;
    }
    
    /**
     * Clears first, so a null list leaves the adapter empty; companies are added in list order.
     */
    public void setData(List<Company> data) {
        clear();
        if (data != null) {
            for (Company company:data) {
                add(company);
            }
        }
    }
    
    /**
     * Returns a new list holding the adapter's current items in adapter order, built by index from
     * 0 to getCount() - 1; the Company objects themselves are the same ones the adapter holds.
     */
    public ArrayList<Company> getAllData(){
        ArrayList<Company> data = new ArrayList<Company>();
        for(int i = 0; i < getCount() ; i++){
            data.add(getItem(i));
        }
        return data;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        // A view lookup happens only for freshly inflated rows; recycled rows get their holder
        // back from the tag set below.
        if (row == null) {
            row = mInflater.inflate(R.layout.listitem_circlecompany, parent, false);
            holder = new ViewHolder();
            holder.nameTextView = (TextView) row.findViewById(R.id.circlecompany_txt_title);
            holder.jobnumTextView = (TextView) row.findViewById(R.id.circlecompany_txt_jobs_num);
            holder.jobTextView = (TextView) row.findViewById(R.id.circlecompany_txt_jobs);
            holder.insidernumTextView = (TextView) row.findViewById(R.id.circlecompany_insider_number);
            holder.insiderView1 = (ImageView) row.findViewById(R.id.circlecompany_insider_avatar1);
            holder.insiderView2 = (ImageView) row.findViewById(R.id.circlecompany_insider_avatar2);
            holder.insiderView3 = (ImageView) row.findViewById(R.id.circlecompany_insider_avatar3);
            holder.insiderFrame1 = (ImageView) row.findViewById(R.id.circlecompany_insider_photoframe1);
            holder.insiderFrame2 = (ImageView) row.findViewById(R.id.circlecompany_insider_photoframe2);
            holder.insiderFrame3 = (ImageView) row.findViewById(R.id.circlecompany_insider_photoframe3);
            
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }
        
        holder.nameTextView.setText(getItem(position).getName());
        // With no jobs, the number view is removed from the layout and the label switches to the
        // empty-list string.
        if(getItem(position).getCount() == 0){
            holder.jobnumTextView.setVisibility(View.GONE);
            holder.jobTextView.setText(mContext.getString(R.string.empty_listitem_joblist));
        }else{
            holder.jobnumTextView.setVisibility(View.VISIBLE);
            // Counts of 100 or more are capped at "99": 42 shows "42", 150 shows "99".
            holder.jobnumTextView.setText(getItem(position).getCount() < 100 ? String.valueOf(getItem(position).getCount()) : "99");
            holder.jobTextView.setText(mContext.getString(R.string.job_end2));
        }
        
        // at most three insider avatars are shown
        holder.insidernumTextView.setText(String.valueOf(getItem(position).getInsiders().size()));
        // Every branch sets all three avatar and frame pairs, because a recycled row may still
        // show avatars from a company with more insiders. A size of 3 or more falls to default: 5
        // insiders show the text "5" and the first three faces.
        switch(getItem(position).getInsiders().size()){
           case 0:
               holder.insiderView1.setVisibility(View.GONE);
               holder.insiderView2.setVisibility(View.GONE);
               holder.insiderView3.setVisibility(View.GONE);
               holder.insiderFrame1.setVisibility(View.GONE);
               holder.insiderFrame2.setVisibility(View.GONE);
               holder.insiderFrame3.setVisibility(View.GONE);
              break;
           case 1:
               holder.insiderView1.setVisibility(View.VISIBLE);
               holder.insiderFrame1.setVisibility(View.VISIBLE);
               holder.insiderView2.setVisibility(View.GONE);
               holder.insiderFrame2.setVisibility(View.GONE);
               holder.insiderView3.setVisibility(View.GONE);
               holder.insiderFrame3.setVisibility(View.GONE);
               // Only as many thumbnails are requested as there are visible avatars, so indexes
               // never pass the list size.
               imageFetcher.loadThumbnailImage(getItem(position).getInsiders().get(0).getFace(), holder.insiderView1,R.drawable.conn_no_photo);
              break;
           case 2:
               holder.insiderView1.setVisibility(View.VISIBLE);
               holder.insiderFrame1.setVisibility(View.VISIBLE);
               holder.insiderView2.setVisibility(View.VISIBLE);
               holder.insiderFrame2.setVisibility(View.VISIBLE);
               holder.insiderView3.setVisibility(View.GONE);
               holder.insiderFrame3.setVisibility(View.GONE);
               imageFetcher.loadThumbnailImage(getItem(position).getInsiders().get(0).getFace(), holder.insiderView1,R.drawable.conn_no_photo);
               imageFetcher.loadThumbnailImage(getItem(position).getInsiders().get(1).getFace(), holder.insiderView2,R.drawable.conn_no_photo);
              break;
           default:
               holder.insiderView1.setVisibility(View.VISIBLE);
               holder.insiderFrame1.setVisibility(View.VISIBLE);
               holder.insiderView2.setVisibility(View.VISIBLE);
               holder.insiderFrame2.setVisibility(View.VISIBLE);
               holder.insiderView3.setVisibility(View.VISIBLE);
               holder.insiderFrame3.setVisibility(View.VISIBLE);
               imageFetcher.loadThumbnailImage(getItem(position).getInsiders().get(0).getFace(), holder.insiderView1,R.drawable.conn_no_photo);
               imageFetcher.loadThumbnailImage(getItem(position).getInsiders().get(1).getFace(), holder.insiderView2,R.drawable.conn_no_photo);
               imageFetcher.loadThumbnailImage(getItem(position).getInsiders().get(2).getFace(), holder.insiderView3,R.drawable.conn_no_photo);
              break;
        }
        
        return row;
    }
    
   
    /**
     * Holds the row's views found once at inflation, so later binds skip findViewById.
     */
    class ViewHolder{
        TextView nameTextView;
        TextView jobnumTextView;
        TextView jobTextView;
        TextView insidernumTextView;
        
        ImageView insiderView1;
        ImageView insiderView2;
        ImageView insiderView3;
        ImageView insiderFrame1;
        ImageView insiderFrame2;
        ImageView insiderFrame3;
    }

}
