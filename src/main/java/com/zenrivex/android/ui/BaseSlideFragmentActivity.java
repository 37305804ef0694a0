package com.zenrivex.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Window;
import com.slidingmenu.lib.SlidingMenu;
import com.zenrivex.android.R;

/**
 * Base of the screens with the slide menu: the content the subclass sets lies under the menu,
 * which holds a SlideMenuListFragment and which toggle() shows or hides. The indeterminate
 * progress feature is requested here, so subclasses can switch the spinner.
 */
public class BaseSlideFragmentActivity extends BaseFragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
        FrameLayout menuFrame = new FrameLayout(this);
        menuFrame.setId(R.id.menu_frame);
        mSlidingMenu.setMenu(menuFrame);
        super.setContentView(mSlidingMenu);
        FragmentManager fm = getSupportFragmentManager();
        // A recreated screen gets its menu fragment back from the saved state.
        if (fm.findFragmentById(R.id.menu_frame) == null) {
            fm.beginTransaction().replace(R.id.menu_frame, new SlideMenuListFragment()).commit();
        }
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }
}
