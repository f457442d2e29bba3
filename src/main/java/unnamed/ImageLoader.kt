/*
 * Loads pictures into SimpleDraweeViews. The URL variants go through Glide, and the Uri variant
 * uses the view's own setImageURI. The two-URL variant reports its progress to a Fresco
 * ControllerListener.
 */
package unnamed

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView

/** Loads pictures into the app's SimpleDraweeViews. */
object ImageLoader {

    /** The picture at url, requested at width x height pixels. */
    fun loadImage(url: String?, view: SimpleDraweeView, width: Int, height: Int) {
        // Glide decodes to width x height, not to the view's measured size.
        Glide.with(view).load(url).override(width, height).into(view)
    }

    /**
     * Shows lowUrl (e.g. the cover) until url (e.g. the GIF background) is there; the listener
     * hears of url's load, with the Animatable when it moves.
     */
    fun loadImage(lowUrl: String?, url: String?, view: SimpleDraweeView, listener: ControllerListener<Any>? = null) {
        // The listener hears onSubmit before the request starts, matching the order a Fresco
        // controller would use.
        listener?.onSubmit(url, null)
        val request = Glide.with(view).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                listener?.onFailure(url, e)
                // Returning false still lets Glide apply its error handling to the view.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // A static picture gives a null Animatable; a GIF's drawable is passed as one.
                listener?.onFinalImageSet(url, resource, resource as? Animatable)
                // Returning false lets Glide set the drawable into the view itself.
                return false
            }
        })
        // A null or empty lowUrl skips the placeholder, so the view stays blank until url loads.
        if (!lowUrl.isNullOrEmpty()) request.thumbnail(Glide.with(view).load(lowUrl))
        request.into(view)
    }

    fun loadImage(uri: Uri, view: SimpleDraweeView) = view.setImageURI(uri)
}
