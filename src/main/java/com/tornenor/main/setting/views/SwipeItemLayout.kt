/*
 * The menu child is laid out just past the right edge, so it stays hidden until the layout
 * scrolls; a scroll of menuWidth shows it fully. OnSwipeItemTouchListener, added to the
 * RecyclerView, takes over horizontal drags on a row and keeps its scroll within 0..menuWidth. On
 * release it opens or shuts the row. It remembers the last opened row and shuts it when another
 * row is touched.
 */
package com.tornenor.main.setting.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A list row: the first child is the row, the second the button a left swipe reveals on its right.
 */
class SwipeItemLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * The menu's laid-out width; it is 0 with one child, so such a row cannot scroll open.
     */
    private val menuWidth: Int get() = if (childCount > 1) getChildAt(1).width else 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount > 1) {
            val menu = getChildAt(1)
            // The menu is placed after FrameLayout's own layout, overriding it. It uses
            // measuredWidth because width may not be set yet.
            menu.layout(width, 0, width + menu.measuredWidth, height)
        }
    }

    fun close() = scrollTo(0, 0)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Shut on detach, so a recycled row comes back closed.
        close()
    }

    /** Drags the touched row sideways and lets it settle open or shut. */
    class OnSwipeItemTouchListener(context: Context?) : RecyclerView.OnItemTouchListener {
        /**
         * Smallest move, in pixels, that counts as a drag on this device.
         */
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var item: SwipeItemLayout? = null
        /**
         * Last row left open; it is shut on the next touch-down on a different row.
         */
        private var open: SwipeItemLayout? = null
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    item = rv.findChildViewUnder(e.x, e.y) as? SwipeItemLayout
                    // Touching the open row itself keeps it open, so its menu can still be tapped
                    // or dragged.
                    if (open != null && open !== item) open!!.close()
                    downX = e.x
                    downY = e.y
                    lastX = e.x
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = Math.abs(e.x - downX)
                    // The drag must be past the slop and more horizontal than vertical. With slop
                    // 16, dx 20 and dy 12 intercepts; dx 20 and dy 25 leaves the gesture to the
                    // list.
                    if (item != null && dx > slop && dx > Math.abs(e.y - downY)) {
                        lastX = e.x
                        // Stops the RecyclerView's parent from taking the gesture while the row is
                        // dragged.
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val row = item ?: return
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // A leftward move raises scrollX. With menuWidth 200, scrollX 50 and the
                    // finger 30 px further left, the result is 80, clamped to 0..200.
                    row.scrollTo(Math.max(0, Math.min(row.menuWidth, (row.scrollX + lastX - e.x).toInt())), 0)
                    lastX = e.x
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Past half the menu opens fully: with menuWidth 200, a release at 101 opens
                    // and one at 100 shuts.
                    if (row.scrollX > row.menuWidth / 2) {
                        row.scrollTo(row.menuWidth, 0)
                        open = row
                    } else {
                        row.close()
                    }
                }
            }
        }

        /**
         * Disallow requests from children are ignored.
         */
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }
}
