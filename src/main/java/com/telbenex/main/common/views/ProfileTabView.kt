/*
 * Row view made of a label and an icon, inflated from a layout and filled from styled attributes
 * when it is constructed. Every constructor leads into initViews, which reads the name and icon
 * once and applies them.
 */
package com.telbenex.main.common.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.tornenor.main.R
import unnamed.ResIds

/**
 * 自定义用户节点view
 */
class ProfileTabView: RelativeLayout {

    var mTabName: String? = null
    var mTabIcon: Drawable? = null

    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initViews(context, attrs)
    }

    fun initViews(context: Context, attrs: AttributeSet?) {
        View.inflate(context,R.layout.view_profile_tab, this)

        val a = context.obtainStyledAttributes(attrs, ResIds.styleable.ProfileTabView)

        // Missing attributes give null, leaving the label empty and the image blank.
        mTabName = a.getString(1)  // 节点名称
        mTabIcon = a.getDrawable(0) // 节点图标

        a.recycle()

        findViewById<TextView>(ResIds.id.tab_name).text = mTabName // 设置节点名
        findViewById<ImageView>(ResIds.id.tab_img).setImageDrawable(mTabIcon) // 设置节点图标
    }

    /**
     * 设置节点名
     */
    fun setTabName(name: String) {
        // Changes only the displayed text; mTabName keeps the value read from attributes.
        findViewById<TextView>(ResIds.id.tab_name).text = name
    }
}
