/*
 * Title bar that inflates a fixed layout and fills it from XML attributes: a centre title, left
 * and right icons, and left and right texts. Icons and side texts without an attribute value are
 * hidden. Clicks on either side go to an optional HeaderClickListener, and the left side falls
 * back to the hosting Activity's back action when there is none.
 */
package com.tornenor.main.common.views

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

class CommonHeaderView : RelativeLayout {

    /**
     * Both shorter constructors delegate to the three-argument one, so attribute reading and click
     * wiring run once whichever constructor is used.
     */
    constructor(context: Context?) : this(context,null)
	constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context?, attrs: AttributeSet?,
			defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		View.inflate(context, R.layout.view_common_header, this)

		// Values are copied into the fields before recycle, since a TypedArray must not be read
		// after it is recycled.
		val typedArray = context?.obtainStyledAttributes(attrs, R.styleable.CommonHeaderView)
		mLeftIcon = typedArray?.getResourceId(R.styleable.CommonHeaderView_chv_leftIcon, 0)
		mRightIcon = typedArray?.getResourceId(R.styleable.CommonHeaderView_chv_rightIcon, 0)
		mRightTitleName = typedArray?.getString(R.styleable.CommonHeaderView_chv_rightTitle)
		mLeftTitleName = typedArray?.getString(R.styleable.CommonHeaderView_chv_leftTitle)
		mTitleName = typedArray?.getString(R.styleable.CommonHeaderView_chv_title)
		typedArray?.recycle()

		this.setBackgroundColor(ContextCompat.getColor(context as Context, R.color.white))

		// getResourceId returns the default 0 when chv_leftIcon is absent, so a layout without it
		// hides the icon; a nonzero id is set and shown.
		if (mLeftIcon == null || mLeftIcon != 0) {
			findViewById<ImageView>(R.id.left_icon).setImageResource(mLeftIcon!!)
			findViewById<ImageView>(R.id.left_icon).visibility = View.VISIBLE
		} else {
			findViewById<ImageView>(R.id.left_icon).visibility = View.GONE
		}

		if (mRightIcon == null || mRightIcon != 0) {
			findViewById<ImageView>(R.id.right_icon).setImageResource(mRightIcon!!)
			findViewById<ImageView>(R.id.right_icon).visibility = View.VISIBLE
		} else {
			findViewById<ImageView>(R.id.right_icon).visibility = View.GONE
		}

		// An empty or missing title leaves the text the inflated layout already holds, whereas the
		// side texts are hidden instead.
		if (!TextUtils.isEmpty(mTitleName)) {
            findViewById<TextView>(R.id.title).text = mTitleName
		}

		if (!TextUtils.isEmpty(mRightTitleName)) {
			findViewById<TextView>(R.id.right_title).text = mRightTitleName
			findViewById<TextView>(R.id.right_title).visibility = View.VISIBLE
		} else {
			findViewById<TextView>(R.id.right_title).visibility = View.GONE
		}

		if (!TextUtils.isEmpty(mLeftTitleName)) {
			findViewById<TextView>(R.id.left_title).text = mLeftTitleName
			findViewById<TextView>(R.id.left_title).visibility = View.VISIBLE
		} else {
			findViewById<TextView>(R.id.left_title).visibility = View.GONE
		}

		// With no listener, this requires the view's context to be an Activity, which then handles
		// the tap as a back press.
		findViewById<TextView>(R.id.left_title).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (mClickListener != null) {
					mClickListener?.onLeftClick(this@CommonHeaderView)
				} else {
					(context as Activity).onBackPressed()
				}
			}
		})

		// Same behaviour as the left title, so both left controls act alike.
		findViewById<ImageView>(R.id.left_icon).setOnClickListener(object : View.OnClickListener {

			override fun onClick(v: View?) {
				if (mClickListener != null) {
					mClickListener?.onLeftClick(this@CommonHeaderView)
				} else {
					(context as Activity).onBackPressed()
				}
			}
		})

		// Taps on the right side go to onRightClick; with no listener they do nothing.
		findViewById<ImageView>(R.id.right_icon).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
                mClickListener?.onRightClick(this@CommonHeaderView)
			}
		})

		findViewById<TextView>(R.id.right_title).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
                mClickListener?.onRightClick(this@CommonHeaderView)
			}
		})
	}

	/**
	 * Replaces any earlier listener; the handlers read mClickListener at tap time, so a listener
	 * set after construction still takes effect.
	 */
	fun setClickListener(clickListener : HeaderClickListener) {
		this.mClickListener = clickListener
	}


    var mClickListener : HeaderClickListener? = null

    /**
     * Empty names are ignored and leave the current title in place.
     */
    fun setTitle(name : String) {
		if (!TextUtils.isEmpty(name)) {
            findViewById<TextView>(R.id.title).text = name
		}
	}

	/**
	 * Fixed at construction from the attributes; setTitle changes only the view, not these fields.
	 */
	val mLeftIcon : Int?
	val mRightIcon : Int?
	val mLeftTitleName : String?
	val mRightTitleName : String?
	val mTitleName : String?
}
