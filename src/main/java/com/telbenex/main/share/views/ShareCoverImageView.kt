/*
 * ImageView that ignores its parent's measure specs: onMeasure reports coverScale times the screen
 * size, so a 1080×1920 screen gives 540×960.
 */
package com.telbenex.main.share.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import unnamed.ScreenUtils

/**
 * 分享页面用来显示封面图片的View
 * 修改 View 的 WidthAndHeight 不起效果
 */
class ShareCoverImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((coverScale * ScreenUtils.getScreenWidth(context)).toInt(),
                (coverScale * ScreenUtils.getScreenHeight(context)).toInt())
    }

    companion object {
        // 保存的封面大小占屏幕
        private var coverScale = 0.5f
    }
}
