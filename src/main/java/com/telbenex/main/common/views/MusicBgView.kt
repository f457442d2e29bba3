/*
 * Open Fresco SimpleDraweeView subclass whose three constructors pass straight to the superclass.
 */
package com.telbenex.main.common.views

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.view.SimpleDraweeView

open class MusicBgView: SimpleDraweeView {

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    /**
     * Only calls super, so detaching behaves exactly as in SimpleDraweeView.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
