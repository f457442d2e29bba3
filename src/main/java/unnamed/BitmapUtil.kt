/*
 * Stateless bitmap helpers. getPath turns a picked URI into a file path, which readPictureDegree
 * and decodeSampledBitmap then read. captureView draws a live view into a new ARGB_8888 bitmap,
 * either at the view's own size or scaled to a requested size. insertVideo registers a finished
 * MP4 with the media store. On API 29 and up it also copies the file's bytes into the new entry.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.tornenor.main.common.sketch.SketchImageView
import java.io.File

/**
 * Bitmap helpers: reading a picked image and its orientation, pictures of views (frames of the
 * share video, the share card), the gallery entry of a video, and releasing a card's picture.
 */
object BitmapUtil {

    /**
     * A file path for a picked image: the file itself, the media store's path, or else a copy of
     * the content in the cache dir.
     */
    fun getPath(context: Context, uri: Uri): String? {
        // A file URI already carries the path, so no lookup is needed.
        if ("file" == uri.scheme) return uri.path
        try {
            // Asks the media store for the DATA column; any exception from the query is swallowed
            // and falls through to the copy.
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                val index = it.getColumnIndex(MediaStore.Images.Media.DATA)
                // A missing column, an empty cursor or a null path all fall through to the copy.
                if (index >= 0 && it.moveToFirst() && it.getString(index) != null) return it.getString(index)
            }
        } catch (e: Exception) {
        }
        // Always the same name in the cache dir, so each copy overwrites the previous one and a
        // path returned earlier then shows the new image.
        val copy = File(context.cacheDir, "picked")
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { src -> copy.outputStream().use { src.copyTo(it) } }
        return copy.absolutePath
    }

    /** The largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        // For a 4000x3000 image and a 1000x1000 request, 2 passes (2000x1500) but 4 fails (750 is
        // below 1000), so it returns 2.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    fun decodeSampledBitmap(path: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        // The first decode only fills outWidth and outHeight and returns no bitmap; the second
        // decodes at the computed sample size.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    fun decodeFile(file: File): Bitmap? = BitmapFactory.decodeFile(file.absolutePath)

    /** The clockwise rotation the EXIF data asks for: 0, 90, 180 or 270. */
    fun readPictureDegree(path: String?): Int {
        // Any exception, including an unreadable or missing file, reads as 0, no rotation.
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }

    fun getOrientationDegree(context: Context, uri: Uri): Int = readPictureDegree(getPath(context, uri))

    /** What the view shows now, drawn into a bitmap of its size. */
    fun captureView(view: View): Bitmap {
        // A view that is not laid out yet has 0 width or height, and createBitmap rejects zero
        // sizes, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(Math.max(view.width, 1), Math.max(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun releaseImageView(imageView: ImageView) {
        imageView.setImageDrawable(null)
    }

    /** A 150 x 150 copy, the size of a share's thumbnail. */
    @JvmStatic
    fun bitmapToThumb(bitmap: Bitmap): Bitmap? = Bitmap.createScaledBitmap(bitmap, 150, 150, true)

    /** Lets go of the picture a recycled card showed. */
    @JvmStatic
    fun recycle(view: SketchImageView) {
        // Clears the Glide request bound to the view, so the view lets go of the drawable it
        // showed.
        Glide.with(view).clear(view)
    }

    /** The view drawn into its own bitmap of width x height (safe off the main thread). */
    @JvmStatic
    fun captureView(view: View, width: Int, height: Int): Bitmap? {
        // An unmeasured view gives null here, unlike the one-argument captureView.
        if (view.width == 0 || view.height == 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The scale fits the view to the target: a 1080x1920 view into 540x960 is drawn at 0.5 on
        // both axes.
        canvas.scale(width.toFloat() / view.width, height.toFloat() / view.height)
        view.draw(canvas)
        return bitmap
    }

    /** For notched screens: drawing the view itself, not the window, leaves the cut-out out. */
    @JvmStatic
    fun captureViewNotch(view: View, width: Int, height: Int): Bitmap? = captureView(view, width, height)

    /** Adds the MP4 at path to the gallery (Movies), as a copy where the media store wants one. */
    @JvmStatic
    fun insertVideo(context: Context, path: String, width: Int, height: Int, durationMs: Long) {
        val file = File(path)
        val values = ContentValues()
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Video.Media.WIDTH, width)
        values.put(MediaStore.Video.Media.HEIGHT, height)
        values.put(MediaStore.Video.Media.DURATION, durationMs)
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
        // Before API 29 the entry points at the existing file; from 29 it is placed under Movies
        // and gets its own storage.
        if (Build.VERSION.SDK_INT < 29) values.put(MediaStore.Video.Media.DATA, path)
        else values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        // Only API 29 and up need the bytes copied, and a failed insert leaves nothing to write
        // into.
        if (uri == null || Build.VERSION.SDK_INT < 29) return
        context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
