/*
 * Avatar widget that loads an image into a Fresco view through ImageLoader and overlays a
 * verification badge whose size comes from the v_avatar_type attribute. The constructor only
 * records that type. The badge appears once setVerifiedVisible(true) maps the type to a drawable,
 * and setVerifiedVisible(false) hides it.
 */
package com.tornenor.main.common.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.facebook.drawee.view.SimpleDraweeView
import com.tornenor.main.R

import unnamed.ImageLoader

class VAvatarImageView : ConstraintLayout {
	constructor(context : Context?) : this(context, null)
	constructor(context : Context?, attrs : AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		rootView = View.inflate(context, R.layout.view_v_avatar_image, this)

		val typedArray = context?.obtainStyledAttributes(attrs, R.styleable.VAvatarImageViewAttr)

		typedArray?.let {
			viewType = it.getInt(R.styleable.VAvatarImageViewAttr_v_avatar_type,0)
			it.recycle()
		}
	}

	private fun setViewType(imageType: Int) {
		viewType = imageType
		// 1, 2 and 3 pick the large, medium and small badge; any other value, including the
		// default 0, leaves the badge view as it was.
		when (imageType) {
			1 -> setVRes(R.drawable.ic_v_avatar_large)
			2 -> setVRes(R.drawable.ic_v_avatar_medium)
			3 -> setVRes(R.drawable.ic_v_avatar_small)
		}
	}

	private fun setVRes(res:Int){
		rootView.findViewById<ImageView>(R.id.ivV).visibility = View.VISIBLE
		rootView.findViewById<ImageView>(R.id.ivV).setImageResource(res)
	}

	fun loadAvatar(url:String,size:Int){
		// The same size is passed for both target dimensions.
		ImageLoader.loadImage(url, rootView.findViewById<SimpleDraweeView>(R.id.SdvAvatar), size, size)
	}

	fun setVerifiedVisible(showVerified:Boolean){
		if (showVerified){
			setViewType(viewType)
		}else {
			rootView.findViewById<ImageView>(R.id.ivV).visibility = View.GONE
		}
	}


	private val rootView: View
	private var viewType:Int = 0

}
