/*
 * Extends the default AppBarLayout scrolling behavior to end a fling at the app bar's edges. After
 * each nested scroll and pre-scroll of a non-touch fling, it checks whether the bar is already
 * fully shown or fully collapsed. If the fling still pushes past that edge, it stops the target's
 * non-touch nested scroll.
 */
package com.tornenor.main.setting.views;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * AppBarLayout滑动缓慢
 */

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        fixFlingAtEdge(dyUnconsumed, abl, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);
        fixFlingAtEdge(dy, abl, target, type);
    }

    /**
     * Fix hidden/show appbar slow
     */
    private void fixFlingAtEdge(int dy, AppBarLayout abl, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int currentOffset = getTopAndBottomOffset(); //是否完全隐藏或者显示
            // Offset 0 means fully expanded and -totalScrollRange means fully collapsed; for
            // example, with a range of 200, a downward fling (dy > 0) at offset -200 is stopped.
            if ((dy < 0 && currentOffset == 0)
                    || (dy > 0 && currentOffset == -abl.getTotalScrollRange())) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }

}
