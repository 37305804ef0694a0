package com.zenrivex.android.ui.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One list made of several pieces shown in the order they were added: single views (addView) and
 * whole adapters (addAdapter). A single view is a row that cannot be clicked.
 */
public class MergeAdapter extends BaseAdapter {

    private final ArrayList<ListAdapter> mPieces = new ArrayList<ListAdapter>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {}

    /**
     * Adds one row that is the given view.
     */
    public void addView(View view) {
        mPieces.add(new SingleViewAdapter(view));
        notifyDataSetChanged();
    }

    /**
     * Adds all rows of the given adapter; its later changes are passed on to this adapter's
     * observers.
     */
    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    /**
     * The piece holding the given position, or null past the last row. Rows added with addView
     * belong to an internal adapter, never to one the caller added.
     */
    public ListAdapter getAdapter(int position) {
        int[] at = locate(position);
        return at == null ? null : mPieces.get(at[0]);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at == null ? null : mPieces.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        return at == null ? -1 : mPieces.get(at[0]).getItemId(at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at == null ? null : mPieces.get(at[0]).getView(at[1], convertView, parent);
    }

    /**
     * A piece's own types are shifted past the types of the pieces before it. Negative types
     * (rows never recycled, such as the single views) are kept as they are.
     */
    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        if (at == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = mPieces.get(at[0]).getItemViewType(at[1]);
        return type < 0 ? type : at[2] + type;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            total += piece.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = locate(position);
        return at != null && mPieces.get(at[0]).isEnabled(at[1]);
    }

    /**
     * Returns {piece index, position inside the piece, view types of the pieces before it}, or
     * null when the position is outside the list.
     */
    private int[] locate(int position) {
        if (position < 0) {
            return null;
        }
        int typeOffset = 0;
        for (int i = 0; i < mPieces.size(); i++) {
            ListAdapter piece = mPieces.get(i);
            int size = piece.getCount();
            if (position < size) {
                return new int[] { i, position, typeOffset };
            }
            position -= size;
            typeOffset += piece.getViewTypeCount();
        }
        return null;
    }

    /**
     * One fixed, disabled row. Its type is IGNORE_ITEM_VIEW_TYPE so the list never hands the view
     * to another row for reuse.
     */
    private static class SingleViewAdapter extends BaseAdapter {

        private final View mView;

        SingleViewAdapter(View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
