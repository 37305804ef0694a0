/*
 * Stand-in for the SlidingMenu library, which no registry serves: a frame holding the screen's
 * content and, above it, the menu, which toggle() shows or hides. It has no drag gestures; the
 * touch mode the screens set is only kept.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout mContent;
    private final FrameLayout mMenu;
    private int mTouchModeAbove;

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        mMenu = new FrameLayout(context);
        mMenu.setBackgroundColor(0xFFF2F2F2);
        mMenu.setVisibility(View.GONE);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content) {
        mContent.removeAllViews();
        mContent.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        mMenu.removeAllViews();
        mMenu.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }
}
