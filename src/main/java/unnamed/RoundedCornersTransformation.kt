/*
 * A Glide bitmap transformation whose pixel radius drives the rounding, the disk-cache key and
 * equality.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Rounds a picture's corners by radius dp.
 */
class RoundedCornersTransformation(context: Context, radius: Int) : BitmapTransformation() {

    /**
     * Converted to pixels once: 8 dp at density 2 gives 16 px.
     */
    private val radius = ScreenUtils.dp2px(context, radius.toFloat())

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, radius)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The radius is part of the key, so pictures rounded with different radii are cached
        // apart.
        messageDigest.update("RoundedCorners$radius".toByteArray())
    }

    /**
     * Glide matches transformations by equals and hashCode, so two instances with the same pixel
     * radius count as the same.
     */
    override fun equals(other: Any?) = other is RoundedCornersTransformation && other.radius == radius

    override fun hashCode() = radius
}
