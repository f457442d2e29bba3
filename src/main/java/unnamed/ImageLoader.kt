package unnamed

import com.bumptech.glide.Glide
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Loads pictures into the app's SimpleDraweeViews.
 */
object ImageLoader {

    /** The picture at url, requested at width x height pixels. */
    fun loadImage(url: String?, view: SimpleDraweeView, width: Int, height: Int) {
        Glide.with(view).load(url).override(width, height).into(view)
    }
}
