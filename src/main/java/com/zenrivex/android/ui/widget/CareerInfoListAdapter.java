/*
 * Shows a person's career entries as rows of the profile-info layout, each with the company name,
 * a year range and the department. setData replaces the adapter's contents. getView inflates a row
 * only when no recycled view is given, caches its three text views in a ViewHolder kept as the
 * row's tag, and refills them from the item at that position on every call.
 */
package com.zenrivex.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrivex.android.R;
import com.zenrivex.android.model.Career;
import com.zenrivex.android.util.TimeUtil;

import java.util.List;

public class CareerInfoListAdapter extends ArrayAdapter<Career>{
    
    /**
     * Fetched once in the constructor from the context's layout inflater service and reused for
     * every new row.
     */
    private final LayoutInflater mInflater;
    
    /**
     * Reassigned on every getView call, so it only ever points at the holder of the row bound
     * last.
     */
    ViewHolder holder;
    
    public CareerInfoListAdapter(Context context){
        super(context, R.layout.listitem_profileinfo);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Clears first, so a null list leaves the adapter empty; items are added in list order.
     */
    public void setData(List<Career> data) {
        clear();
        if (data != null) {
            for (Career car:data) {
                add(car);
            }
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        if (row == null) {
            row = mInflater.inflate(R.layout.listitem_profileinfo, parent, false);
            holder = new ViewHolder();
            holder.nameTextView = (TextView) row.findViewById(R.id.profiledetail_item_content);
            holder.durationTextView = (TextView) row.findViewById(R.id.profiledetail_item_duration);
            holder.titleTextView = (TextView) row.findViewById(R.id.profiledetail_item_title);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        holder.nameTextView.setText(getItem(position).getCompany().getName());
        // The range is built from two parts. Start 2008 and end 2012 give "2008 - 2012", start 0
        // and end 2012 give " - 2012", and start 2008 with end 0 give just "2008".
        StringBuilder sb = new StringBuilder();
        if(getItem(position).getStart() == 0){
            sb.append("");
        }else{
            sb.append(getItem(position).getStart());
        }
        
        // 9999 marks a position that is still held, shown as ending in the current year
        if(getItem(position).getEnd() == 0){
            sb.append("");
        }else if(getItem(position).getEnd() == 9999){
            // TimeUtil.getYearStr is given the current time in milliseconds, so the shown end year
            // follows the device clock.
            sb.append(" - " + TimeUtil.getYearStr(System.currentTimeMillis()));
        }else{
            sb.append(" - " + getItem(position).getEnd());
        }
        holder.durationTextView.setText(sb.toString());
        
        // The department fills the view that was looked up as the title.
        holder.titleTextView.setText(getItem(position).getDepartment());
        
        return row;
    }
    
    class ViewHolder {
        TextView nameTextView;
        TextView durationTextView;
        TextView titleTextView;
    }
    
   
}
