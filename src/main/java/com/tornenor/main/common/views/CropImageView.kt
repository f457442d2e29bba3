/*
 * fit sets the smallest scale at which the picture covers a centred square 80% as wide as the
 * view's shorter side. Drags and pinches then edit shownMatrix, and keepFocusCovered shifts the
 * picture back after each change so the focus is never left partly empty. onDraw shades everything
 * outside the focus circle. saveCroppedBitmap maps the focus back through the inverse matrix into
 * bitmap pixels, cuts that area out, shrinks it to the requested bounds and writes a JPEG.
 */
package com.tornenor.main.common.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import java.io.File
import java.io.FileOutputStream

/**
 * Shows a picture under a centred square focus (drawn as a circle); the picture is dragged and
 * pinched to fill it, and saveCroppedBitmap writes what lies under the focus to a JPEG file.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatImageView(context, attrs) {

    interface SaveCallback {
        fun onBitmapSaved(file: File)

        fun onBitmapSaveFailed(file: File?)
    }

    enum class FocusStyle { CIRCLE }

    /**
     * The matrix the picture is drawn with. Every gesture edits it in place, and the result is
     * then pushed with setImageMatrix.
     */
    private val shownMatrix = Matrix()
    /**
     * The focus square in view coordinates, set by fit; it stays empty until the view has both a
     * size and a bitmap.
     */
    private val focus = RectF()
    private val shade = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private var callback: SaveCallback? = null
    private var focusStyle = FocusStyle.CIRCLE
    /**
     * The scale at which the bitmap just covers the focus; pinches keep the scale between this
     * value and four times it.
     */
    private var minScale = 1f
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = currentScale()
            // Clamps the target scale into [minScale, 4·minScale] and applies only the ratio. For
            // example, minScale 0.5, current 1.8 and a gesture factor of 1.5 give a target of 2.7.
            // That is clamped to 2.0, so the applied factor is 2.0/1.8 ≈ 1.11.
            val factor = Math.max(minScale, Math.min(minScale * 4, scale * detector.scaleFactor)) / scale
            shownMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            keepFocusCovered()
            return true
        }
    })

    init {
        // The MATRIX scale type makes the view draw with the image matrix that fit and the
        // gestures set.
        scaleType = ScaleType.MATRIX
    }

    fun setOnBitmapSaveCompleteListener(callback: SaveCallback) {
        this.callback = callback
    }

    fun setFocusStyle(style: FocusStyle) {
        focusStyle = style
        invalidate()
    }

    fun rotateBitmap(bitmap: Bitmap?, degree: Int): Bitmap? {
        // Any multiple of 360, including 0 and -720, returns the same bitmap. Other angles build a
        // new, filtered, rotated bitmap.
        if (bitmap == null || degree % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // fit needs both a bitmap and a size, so it is called on each; whichever arrives second
        // does the work.
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    /** Centres the picture so that it just covers the focus square. */
    private fun fit() {
        val bitmap = bitmap() ?: return
        if (width == 0 || height == 0) return
        // Example: a 1080×1920 view gives side 864 and focus (108, 528)–(972, 1392). A 2000×1000
        // bitmap then gets minScale max(0.432, 0.864) = 0.864. It is drawn 1728×864, translated by
        // (-324, 528) to centre it.
        val side = Math.min(width, height) * 0.8f
        focus.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2)
        minScale = Math.max(side / bitmap.width, side / bitmap.height)
        shownMatrix.setScale(minScale, minScale)
        shownMatrix.postTranslate((width - bitmap.width * minScale) / 2, (height - bitmap.height * minScale) / 2)
        setImageMatrix(shownMatrix)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector always sees the event first; a one-finger move pans only while no pinch is
        // in progress.
        scaleDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && !scaleDetector.isInProgress) {
            shownMatrix.postTranslate(event.x - lastX, event.y - lastY)
            keepFocusCovered()
        }
        // These are updated on every event, including DOWN, so the first MOVE pans by its distance
        // from the touch-down point rather than from an old position.
        lastX = event.x
        lastY = event.y
        return true
    }

    private fun keepFocusCovered() {
        val bitmap = bitmap() ?: return
        val shown = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        shownMatrix.mapRect(shown)
        // If the picture's left edge has moved right of the focus, it is shifted back left: left
        // 150 against focus 108 gives dx -42. Otherwise it shifts right only when its right edge
        // falls short of the focus. Because the scale never drops below minScale, the picture is
        // at least as wide as the focus, so only one case applies; the same holds for dy.
        val dx = if (shown.left > focus.left) focus.left - shown.left else Math.max(0f, focus.right - shown.right)
        val dy = if (shown.top > focus.top) focus.top - shown.top else Math.max(0f, focus.bottom - shown.bottom)
        shownMatrix.postTranslate(dx, dy)
        setImageMatrix(shownMatrix)
    }

    private fun currentScale(): Float {
        val values = FloatArray(9)
        shownMatrix.getValues(values)
        // Only the X scale is read. The matrix only ever receives equal X and Y scales plus
        // translations, so the two scales agree.
        return values[Matrix.MSCALE_X]
    }

    /**
     * Null when no drawable, or a non-bitmap drawable, is set. fit and keepFocusCovered then
     * return early, and saveCroppedBitmap reports a failure.
     */
    private fun bitmap(): Bitmap? = (drawable as? BitmapDrawable)?.bitmap

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before fit has run there is no focus, and so no shade.
        if (focus.isEmpty) return
        val path = Path()
        // EVEN_ODD fill leaves the circle inside the full-view rectangle unpainted, so the shade
        // covers only what lies outside the focus.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (focusStyle == FocusStyle.CIRCLE) {
            path.addCircle(focus.centerX(), focus.centerY(), focus.width() / 2, Path.Direction.CW)
        }
        canvas.drawPath(path, shade)
    }

    /**
     * Writes the part of the picture under the focus, scaled down to at most maxWidth x maxHeight
     * (square when fixedRatio), to file, then tells the callback.
     */
    fun saveCroppedBitmap(file: File, maxWidth: Int, maxHeight: Int, fixedRatio: Boolean) {
        try {
            val bitmap = bitmap()!!
            val inverse = Matrix()
            shownMatrix.invert(inverse)
            val area = RectF(focus)
            inverse.mapRect(area)
            // Each edge is rounded and clamped to the bitmap, so an edge that maps to -0.4 becomes
            // 0.
            val left = Math.max(0, Math.round(area.left))
            val top = Math.max(0, Math.round(area.top))
            val right = Math.min(bitmap.width, Math.round(area.right))
            val bottom = Math.min(bitmap.height, Math.round(area.bottom))
            // createBitmap throws if the width or height comes out as zero; the catch turns that
            // into onBitmapSaveFailed.
            var cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
            // Never upscales: a 1000×1000 crop with limits 400×300 gets scale 0.3 and becomes
            // 300×300. With fixedRatio, a 1000×800 crop into 400×400 gets scale 0.4 and becomes
            // 400×400; without fixedRatio it would be 400×320.
            val scale = Math.min(1f, Math.min(maxWidth.toFloat() / cropped.width, maxHeight.toFloat() / cropped.height))
            val outWidth = Math.max(1, Math.round(cropped.width * scale))
            val outHeight = if (fixedRatio) outWidth else Math.max(1, Math.round(cropped.height * scale))
            if (outWidth != cropped.width || outHeight != cropped.height) {
                cropped = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true)
            }
            // The result of mkdirs is not checked; if the directory is missing, the failure shows
            // when the stream opens.
            file.parentFile?.mkdirs()
            // use closes the stream even when compress throws.
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            callback?.onBitmapSaved(file)
        } catch (e: Exception) {
            callback?.onBitmapSaveFailed(file)
        }
    }
}
