/*
 * Adds a scroll listener at construction. On each forward scroll, the listener compares the last
 * visible position with the item count and calls the LoadListener's onLoadMore near the end. It
 * works only with a LinearLayoutManager or a subclass. It never calls onRefresh; that is left to
 * whoever holds the listener.
 */
package com.tornenor.main.common.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that asks its LoadListener for more once the user scrolls to within preLoadNum
 * items of the end.
 */
public class BaseRecyclerView extends RecyclerView {

    public interface LoadListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadListener loadListener;
    /**
     * Default 0: more is asked for only once the very last item is visible.
     */
    private int preLoadNum = 0;

    public BaseRecyclerView(Context context) {
        this(context, null);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // No listener, a scroll back up or left (both deltas at most 0), or a non-linear
                // layout manager ends the check early.
                if (loadListener == null || (dx <= 0 && dy <= 0) || !(getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }
                int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
                int count = getLayoutManager().getItemCount();
                // With preLoadNum 2 and 20 items, onLoadMore fires once the last visible position
                // reaches 17. It fires again on every further forward scroll there, so repeated
                // calls can arrive while a load is under way.
                if (count > 0 && last >= count - 1 - preLoadNum) {
                    loadListener.onLoadMore();
                }
            }
        });
    }

    public LoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setPreLoadNum(int preLoadNum) {
        this.preLoadNum = preLoadNum;
    }
}
