/*
 * Image view that ignores the measure specs from its parent and sizes itself from the screen
 * dimensions.
 */
package com.tornenor.main.share.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import unnamed.ScreenUtils

class ShareCoverImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    companion object {
        /**
         * Shared by all instances; on a 1080 by 1920 screen each view measures 540 by 960.
         */
        private var scale = 0.5F
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val screenWidth = ScreenUtils.getScreenWidth(context)
        val screenHeight = ScreenUtils.getScreenHeight(context)
        setMeasuredDimension((screenWidth * scale).toInt(), (screenHeight * scale).toInt())
    }

}
