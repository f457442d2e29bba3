package com.tornenor.main.common.sketch

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * The song card's background picture: the cover, or the song's animated GIF while it plays.
 */
class SketchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)
