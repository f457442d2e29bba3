/*
 * A horizontal scroll view that passes its horizontal offset to one listener each time the
 * framework calls computeScroll, including during flings.
 */
package com.telbenex.main.share.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class AudioScrollView extends HorizontalScrollView {

    private ScrollListener scrollListener;

    public AudioScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The listener is optional; with none set, scrolling behaves as in the base class.
        if (scrollListener != null) {
            scrollListener.onScroll(getScrollX());
        }
    }

    public interface ScrollListener {
        void onScroll(int scrollX);
    }
}
