/*
 * Text view that always reports itself as focused, so focus-dependent drawing such as marquee
 * scrolling runs without real focus.
 */
package com.telbenex.main.common.views

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class FocusedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): AppCompatTextView(context, attrs, defStyleAttr) {
    override fun isFocused(): Boolean = true
}
