/*
 * Lists users taken from the host intent and opens a profile on tap. onActivityCreated builds the
 * image fetcher and adapter, decodes the JSON array with Gson and attaches the adapter.
 * onListItemClick serialises the tapped user back to JSON for ProfileActivity, and onStop closes
 * the fetcher's cache.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.android.model.User;
import com.zenrivex.android.ui.widget.FriendListAdapter;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.LogUtils;
import com.zenrivex.android.util.UIUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The users passed to the host activity as JSON under "users" in its "value" bundle. Tapping a
 * user opens that user's profile.
 */
public class FriendsListFragment extends SherlockListFragment {
    
    private static final String TAG = LogUtils.makeLogTag(FriendsListFragment.class);
    
    private FriendListAdapter mFriendAdapter;
    
    /**
     * One Gson serves both the parsing in onActivityCreated and the serialising in
     * onListItemClick.
     */
    private final Gson mGson = new Gson();
    
    private ImageFetcher mImageFetcher;
    
    public FriendsListFragment() {}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        LogUtils.LOGV(TAG, "onActivityCreated");
        
        mImageFetcher = UIUtils.getImageFetcher(getActivity());
        mImageFetcher.setImageFadeIn(false);
        
        mFriendAdapter = new FriendListAdapter(getActivity(), mImageFetcher);
        
        // Without the bundle or the JSON the list stays empty.
        Bundle args = getActivity().getIntent().getBundleExtra("value");
        if ( args != null && args.getString("users") != null ) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds User
            // objects instead of generic maps.
            Type collectionType = new TypeToken<ArrayList<User>>(){}.getType();
            ArrayList<User> users = mGson.fromJson(args.getString("users"), collectionType);
            mFriendAdapter.setData(users);
        }
        
        setListAdapter(mFriendAdapter);
    }
    
    @Override
    public void onStop() {
        LogUtils.LOGV(TAG, "onStop");
        super.onStop();
        
        // The fetcher is still null if the fragment stops before onActivityCreated has run.
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // The position indexes straight into the adapter because this list adds no header rows.
        User user = mFriendAdapter.getItem(position);
        
        LogUtils.LOGV(TAG, user.getNickname() + " clicked");
        
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        Bundle bundle = new Bundle();
        
        // ProfileActivity reads the user as JSON under "user" inside the "value" bundle.
        bundle.putString("user", mGson.toJson(user));
        
        intent.putExtra("value", bundle);
        
        startActivity(intent);
    }
}
