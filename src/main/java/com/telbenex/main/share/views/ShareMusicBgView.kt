/*
 * MusicBgView subclass that passes through the three standard view constructors and forwards every
 * aggregated-visibility change to its parent as true; tag holds the class's simple name.
 */
package com.telbenex.main.share.views

import android.content.Context
import android.util.AttributeSet
import com.telbenex.main.common.views.MusicBgView

class ShareMusicBgView : MusicBgView {

    private val tag = ShareMusicBgView::class.java.simpleName

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    // 无论实际可见性如何，都按可见处理
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(true)
    }
}
