/*
 * A ViewPager whose swiping can be switched off. While it is disabled, the pager neither
 * intercepts nor consumes touch events, so drags pass to its children and pages change only from
 * code.
 */
package com.tornenor.main.setting.views

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager : ViewPager {

    /**
     * Starts as true, so the pager behaves like a plain ViewPager until this is changed.
     */
    private var swipeEnabled = true

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeEnabled) super.onInterceptTouchEvent(ev) else false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeEnabled) super.onTouchEvent(ev) else false
    }
}
