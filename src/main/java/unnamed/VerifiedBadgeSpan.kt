/*
 * Draws its image by moving the canvas to the badge's place and back again, so the drawable's own
 * bounds set the badge's size.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * The verified badge after a name: drawn on the line's bottom moved down by offset px (up when
 * negative), but never above the line's top.
 */
class VerifiedBadgeSpan(drawable: Drawable, private val offset: Int) : ImageSpan(drawable) {

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable
        canvas.save()
        // Example: top 0, bottom 40, drawable bounds bottom 30 and offset 4 give y 14; offset -20
        // gives -10, which is clamped to top 0.
        canvas.translate(x, maxOf(top, bottom - d.bounds.bottom + offset).toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
