/*
 * Shows a person's education entries as rows of the profile-info layout: school, year and
 * department. setData replaces the items. getView inflates a row only when none is recycled, keeps
 * its three text views in a ViewHolder set as the row's tag, and refills them from the item at
 * that position on every call.
 */
package com.zenrivex.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrivex.android.R;
import com.zenrivex.android.model.Education;

import java.util.List;

public class EducationInfoListAdapter extends ArrayAdapter<Education> {
    
    private final LayoutInflater mInflater;
    
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    ViewHolder holder;
    
    public EducationInfoListAdapter(Context context) {
        super(context, R.layout.listitem_profileinfo);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Clears first, so a null list leaves the adapter empty; entries are added in list order.
     */
    public void setData(List<Education> data) {
        clear();
        if (data != null) {
            for (Education edu:data) {
                add(edu);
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
        holder.nameTextView.setText(getItem(position).getSchool());
        // The year is turned into text as is through String.valueOf. No value is hidden here, so a
        // year of 0 shows as "0", unlike the blanked zero years in the career rows.
        holder.durationTextView.setText(String.valueOf(getItem(position).getYear()));
        // The department fills the view that was looked up as the title.
        holder.titleTextView.setText(getItem(position).getDepartment());
        return row;
    }
    
    class ViewHolder{
       TextView nameTextView;
       TextView durationTextView;
       TextView titleTextView;
    }
}
