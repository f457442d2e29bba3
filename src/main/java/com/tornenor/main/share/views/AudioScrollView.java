/*
 * Horizontal scroller that reports its horizontal scroll offset to one optional listener each time
 * the framework runs computeScroll.
 */
package com.tornenor.main.share.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 音频显示卷轴滑动组件
 */
public class AudioScrollView extends HorizontalScrollView {

    public AudioScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnScrollListener {
        void onScroll(int scroll);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    private OnScrollListener scrollListener;

    /**
     * Calling super first lets a running fling update the scroll position before it is read and
     * passed to the listener.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scrollListener != null) {
            scrollListener.onScroll(getScrollX());
        }
    }

}
