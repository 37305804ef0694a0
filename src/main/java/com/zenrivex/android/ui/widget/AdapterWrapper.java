/*
 * Forwards each ListAdapter call to the wrapped adapter unchanged and relays its change notices.
 * The constructor registers an observer on the wrapped adapter that re-fires notifyDataSetChanged
 * or notifyDataSetInvalidated on the wrapper, so views bound to the wrapper redraw when only the
 * wrapped data changes. That observer stays registered for as long as the wrapped adapter lives.
 */
package com.zenrivex.android.ui.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * A list adapter that hands every call on to a wrapped adapter and passes the wrapped adapter's
 * data changes on to its own observers. Subclasses override the calls they change.
 */
public class AdapterWrapper extends BaseAdapter {

    private final ListAdapter wrapped;

    /**
     * wrapped must not be null; registering the observer on it would throw NullPointerException.
     */
    public AdapterWrapper(ListAdapter wrapped) {
        this.wrapped = wrapped;

        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // A subclass adding view types must override this and getItemViewType together, keeping
        // every type below the count.
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }
}
