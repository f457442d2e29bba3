/*
 * Compresses a bitmap to a JPEG size budget by repeated tries.
 */
package unnamed

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageUtils {

    /** The bitmap as a JPEG of at most maxBytes, lowering the quality until it fits. */
    @JvmStatic
    fun compressToBytes(bitmap: Bitmap?, recycle: Boolean, maxBytes: Int): ByteArray? {
        bitmap ?: return null
        var quality = 100
        var bytes: ByteArray
        do {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            // Tries 100, 90 and down to 10. If even quality 10 is over maxBytes, those bytes are
            // still returned, so the result can exceed the limit.
            quality -= 10
        } while (bytes.size > maxBytes && quality > 0)
        // After recycling, the caller must not draw or compress the bitmap again.
        if (recycle) bitmap.recycle()
        return bytes
    }
}
