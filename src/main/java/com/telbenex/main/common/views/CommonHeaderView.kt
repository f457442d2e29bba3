/*
 * Builds a title bar from a layout and styled attributes: optional left and right icons, optional
 * left and right text, and a centre title. The constructor chain ends in the three-argument
 * constructor. It reads the attributes once into read-only fields, shows or hides each view, and
 * wires the click handlers. Left clicks go to mClickListener when one is set and otherwise call
 * onBackPressed on the hosting Activity. Right clicks do nothing without a listener.
 * setClickListener can be called at any time after construction, because the handlers read
 * mClickListener only when a click happens.
 */
package com.telbenex.main.common.views

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.tornenor.main.R
import unnamed.HeaderClickListener
import unnamed.ResIds

/**
 * (标题栏) 左一、右一可以是文本也可以是图标，中间为标题
 */
class CommonHeaderView: RelativeLayout {

    /**
     * Drawable resource ids read from attributes; 0 means no icon was given and hides the matching
     * ImageView.
     */
    val mLeftIcon: Int?
    val mRightIcon: Int?

    val mRightTitleName: String?
    val mLeftTitleName: String?
    val mTitleName: String?

    var mClickListener: HeaderClickListener? = null

    constructor(context: Context?): this(context, null)

    constructor(context: Context?, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.view_common_header, this)
        // Indexes 0 to 4 below follow the attribute order of the CommonHeaderView styleable, and
        // recycle must come after all reads.
        val array = context?.obtainStyledAttributes(attrs, ResIds.styleable.CommonHeaderView)

        mLeftIcon = array?.getResourceId(0, 0)
        mRightIcon = array?.getResourceId(2, 0)

        mRightTitleName = array?.getString(3)
        mLeftTitleName = array?.getString(1)
        mTitleName = array?.getString(4)

        array?.recycle()

        // 设置底色
        setBackgroundColor(ContextCompat.getColor(context as Context, R.color.white))

        // 设置左一Icon图标
        if (mLeftIcon == null || mLeftIcon != 0) {
            findViewById<ImageView>(ResIds.id.left_icon).setImageResource(mLeftIcon!!)
            findViewById<ImageView>(ResIds.id.left_icon).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ResIds.id.left_icon).visibility = View.GONE
        }

        // 设置右一图标
        if (mRightIcon == null || mRightIcon != 0) {
            findViewById<ImageView>(ResIds.id.right_icon).setImageResource(mRightIcon!!)
            findViewById<ImageView>(ResIds.id.right_icon).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ResIds.id.right_icon).visibility = View.GONE
        }

        // 设置标题文本
        if (!TextUtils.isEmpty(mTitleName)){
            // With an empty or missing attribute, the title keeps whatever text the layout
            // defines.
            findViewById<TextView>(ResIds.id.title).setText(mTitleName)
        }

        // 设置右一文本
        if (!TextUtils.isEmpty(mRightTitleName)) {
            findViewById<TextView>(ResIds.id.right_title).setText(mRightTitleName)
            findViewById<TextView>(ResIds.id.right_title).visibility = View.VISIBLE
        } else {
            // Empty text hides the view with GONE, so it takes no space in the bar.
            findViewById<TextView>(ResIds.id.right_title).visibility = View.GONE
        }

        // 设置左一文本
        if (!TextUtils.isEmpty(mLeftTitleName)) {
            findViewById<TextView>(ResIds.id.left_title).text = mLeftTitleName
            findViewById<TextView>(ResIds.id.left_title).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ResIds.id.left_title).visibility = View.GONE
        }

        // 设置标题栏 左一
        findViewById<TextView>(ResIds.id.left_title).setOnClickListener {
            // 若拦截，则自己去执行动作，若不拦截则执行默认动作
            if (mClickListener != null) {
                // The listener receives this header view. The back fallback requires the view's
                // context to be an Activity, otherwise the cast fails.
                mClickListener?.onLeftClick(this)
            } else {
                (context as Activity).onBackPressed()
            }
        }

        // 选项栏 左一
        findViewById<ImageView>(ResIds.id.left_icon).setOnClickListener {
            if (mClickListener != null) {
                // The icon and the text on the left share the same behaviour.
                mClickListener?.onLeftClick(this)
            } else {
                (context as Activity).onBackPressed()
            }
        }

        // 选项栏 右一
        findViewById<ImageView>(ResIds.id.right_icon).setOnClickListener {
            // Without a listener, right-side clicks are ignored.
            mClickListener?.onRightClick(this)
        }

        // 标题栏 右一
        findViewById<TextView>(ResIds.id.right_title).setOnClickListener {
            mClickListener?.onRightClick(this)
        }
    }

    fun setClickListener(clickListener: HeaderClickListener) {
        mClickListener = clickListener
    }

    /**
     * 设置标题
     */
    fun setTitle(name: String){
        // Empty names are ignored, leaving the current title shown.
        if (!TextUtils.isEmpty(name)) {
            findViewById<TextView>(ResIds.id.title).text = name
        }
    }
}
