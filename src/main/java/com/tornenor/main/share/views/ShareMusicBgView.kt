/*
 * Music background view that passes true to the base class on every aggregated visibility change.
 * The base class therefore treats each change, even when the view is hidden, as if the view were
 * visible.
 */
package com.tornenor.main.share.views

import android.content.Context
import android.util.AttributeSet
import com.tornenor.main.common.views.MusicBgView

class ShareMusicBgView : MusicBgView {

    private val simpleName = ShareMusicBgView::class.java.simpleName

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(true)
    }
}
