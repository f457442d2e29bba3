package unnamed

import com.bumptech.glide.Glide
import com.tornenor.main.common.sketch.SketchImageView

object BitmapUtil {

    /** Lets go of the picture a recycled card showed. */
    @JvmStatic
    fun recycle(view: SketchImageView) {
        Glide.with(view).clear(view)
    }
}
