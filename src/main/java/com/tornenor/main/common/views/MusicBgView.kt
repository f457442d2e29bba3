/*
 * Fresco SimpleDraweeView subclass, left open for extension, that exposes the three standard view
 * constructors; its onDetachedFromWindow only defers to the parent.
 */
package com.tornenor.main.common.views

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.view.SimpleDraweeView

open class MusicBgView : SimpleDraweeView {
	constructor(context : Context) : super(context)

	constructor(context : Context, attrs : AttributeSet?) : super(context, attrs)

	constructor(context : Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
	}
}
