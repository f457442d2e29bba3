/*
 * Tab item that inflates a layout with a label and an icon and fills them from the ptv_name and
 * ptv_icon XML attributes. The attribute values are kept in mTabName and mTabIcon, while
 * setTabName changes only the displayed label.
 */
package com.tornenor.main.common.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.tornenor.main.R

class ProfileTabView : RelativeLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Every constructor funnels here, so initView runs once per instance; property initializers
     * have already run, so their nulls do not overwrite what initView stores.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
	}

	fun initView(context : Context , attrs : AttributeSet?) {

		View.inflate(context, R.layout.view_profile_tab, this)

		// Absent attributes give null.
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProfileTabView)

		mTabName = typedArray.getString(R.styleable.ProfileTabView_ptv_name)
		mTabIcon = typedArray.getDrawable(R.styleable.ProfileTabView_ptv_icon)
		typedArray.recycle()

		findViewById<TextView>(R.id.tab_name).text = mTabName
		findViewById<ImageView>(R.id.tab_img).setImageDrawable(mTabIcon)

	}

	fun setTabName(name : String) {
		val view = findViewById<TextView>(R.id.tab_name)
		view.text = name
	}

    var mTabName: String? = null

    var mTabIcon: Drawable? = null

}
