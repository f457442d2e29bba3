/*
 * TextView that always reports itself as focused, so TextView behaviour tied to focus, such as a
 * marquee, runs without the view holding real focus.
 */
package com.tornenor.main.common.views

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class FocusedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun isFocused(): Boolean {
        return true
    }
}
