/*
 * setTouchView gives another view a touch listener that scrolls this layout's content by how far
 * right the finger is from where it went down; leftward drags count as zero. On release or cancel
 * the content snaps straight back. The listener is told only if the drag passed a third of this
 * layout's width.
 */
package com.tornenor.main.lockscreen

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Follows a finger dragging right across the touch view; let go past a third of the width, it
 * reports onSlitherFinish, otherwise it springs back.
 */
class SlitherFinishLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnSlitherFinishListener {
        fun onSlitherFinish()
    }

    private var listener: OnSlitherFinishListener? = null
    private var downX = 0f

    fun setOnSlitherFinishListener(listener: OnSlitherFinishListener) {
        this.listener = listener
    }

    fun setTouchView(view: View) {
        view.setOnTouchListener { _, event ->
            val dx = Math.max(0f, event.rawX - downX)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> downX = event.rawX
                // A negative scroll shifts the content right, so it follows the finger.
                MotionEvent.ACTION_MOVE -> scrollTo(-dx.toInt(), 0)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    scrollTo(0, 0)
                    // With a width of 900, a release 301 px right of the touch-down finishes; 300
                    // px does not.
                    if (dx > width / 3f) {
                        listener?.onSlitherFinish()
                    }
                }
            }
            // Consuming every event keeps the MOVE and UP events coming to this listener.
            true
        }
    }
}
