/*
 * Wraps another ListAdapter and adds one extra pending row after its items while more data is
 * expected. The first time the list draws that row, the adapter creates a pending view and calls
 * startTrigger. The result of startTrigger decides whether the extra row stays counted.
 * removePendingView drops the cached view so the next draw of that position creates one and
 * triggers again. resetAppendingState turns the extra row back on after startTrigger has returned
 * false.
 */
package com.zenrivex.android.ui.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends AdapterWrapper {

    private final String TAG = "com.zenrivex.android.ui.widget.EndlessAdapter";

    /**
     * Cached pending row, created at most once until removePendingView clears it; it also gates
     * whether startTrigger runs.
     */
    private View pendingView = null;

    /**
     * True while the extra row is counted; only startTrigger's result sets it false, and
     * resetAppendingState sets it true again.
     */
    private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);

    private Context context = null;

    /**
     * Stays -1 with the one-argument constructor, where the context is also null, so
     * getPendingView must then be overridden.
     */
    private int pendingResource = -1;

    /**
     * Called when a pending view is created; returning false removes the extra row from the count.
     */
    protected abstract boolean startTrigger();
    
    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        super(wrapped);

        this.context = context;
        this.pendingResource = pendingResource;
    }

    public EndlessAdapter(ListAdapter wrapped) {
        super(wrapped);
    }
    
    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * * * * * * * * * * Override methods * * * * * * * * * * *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * */


    /**
    *仍需追加数据时多返回一项，作为预缓存界面，其索引为包装数据的最大索引+1
    */
    @Override
    public int getCount() {
        // With 20 wrapped items this reports 21 while appending, and position 20 is the pending
        // row.
        return keepOnAppending.get() ? super.getCount() + 1 : super.getCount();
    }
    
    @Override
    public int getItemViewType(int position) {
        // The pending row reports IGNORE_ITEM_VIEW_TYPE, so the list never hands it back as a
        // convertView for data rows.
        return position == getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
    }
    
    @Override
    public int getViewTypeCount() {
        // Adds one type to the wrapped adapter's view types.
        return super.getViewTypeCount() + 1;
    }
    
    @Override
    public Object getItem(int position) {
        // Positions at or past the wrapped count, such as the pending row at index 20 of 20 items,
        // have no item and give null.
        return position >= super.getCount() ? null : super.getItem(position);
    }
    
    /**
    *超过数据最大索引，取得预缓存界面
    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View pendingView = null;
        // startTrigger runs only when the pending view is first created. Later draws of the same
        // position reuse the cached view without triggering again.
        if (position == super.getCount() && keepOnAppending.get()) {
            if (this.pendingView == null) {
                this.pendingView = getPendingView(parent);
                keepOnAppending.set(startTrigger());
            }
            pendingView = this.pendingView; 
        } else {
            pendingView = super.getView(position, convertView, parent);
        }
        return pendingView;
        
    }
    
    
    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * * * * * * * * * * Common methods * * * * * * * * * * *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    protected boolean onException(View pendingView, Exception e) {
        Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);

        return (false);
    }
    
    protected View getPendingView(ViewGroup parent) {

        // The context is null only after the one-argument constructor, which gives no way to
        // inflate a pending layout.
        if (context == null) {
            throw new RuntimeException(
                    "You must either override getPendingView() or "
                            + "supply a pending View resource via the constructor");
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return (inflater.inflate(pendingResource, parent, false));
    }
    
    /**
     * Notifies only if a view was cached. After clearing it, the next draw of the pending position
     * builds a new view and calls startTrigger again.
     */
    public void removePendingView() {
        if (pendingView != null) {
            pendingView = null;
            notifyDataSetChanged();
        }
    }
    
    protected Context getContext() {
        return context;
    }

    /**
     * For subtypes that need to indicate to the framework that it needs to get
     * its contents appended.
     */
    public void resetAppendingState() {

        // Does not call notifyDataSetChanged, so getCount grows by one only when the list next
        // asks for it.
        keepOnAppending.set(true);
    }

}
