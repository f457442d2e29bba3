/*
 * ImageView that measures itself as a square whose side is the width it is offered.
 */
package com.tornenor.main.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

class SquareImageView : ImageView {
	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	/**
	 * Takes the width size from the spec whatever its mode and uses it for both sides, e.g. a
	 * 300px width spec gives 300×300; super.onMeasure is not called, so the drawable's own size
	 * plays no part.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val width = View.MeasureSpec.getSize(widthMeasureSpec)
		setMeasuredDimension(width, width)
	}
}
