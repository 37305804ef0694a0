package com.zenrivex.android.ui.widget;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pager adapter type of the tabbed screens (declared by HomeActivity and MessageActivity).
 */
public abstract class TabFragmentAdapter extends FragmentPagerAdapter {

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
}
