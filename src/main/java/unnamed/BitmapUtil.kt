package unnamed

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import java.io.File

/**
 * Pictures of views (frames of the share video, the share card) and the gallery entry of a video.
 */
object BitmapUtil {

    /** The view as drawn now, at its own size. */
    @JvmStatic
    fun capture(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** The view drawn into its own bitmap of width x height (safe off the main thread). */
    @JvmStatic
    fun captureView(view: View, width: Int, height: Int): Bitmap? {
        if (view.width == 0 || view.height == 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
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
        if (Build.VERSION.SDK_INT < 29) values.put(MediaStore.Video.Media.DATA, path)
        else values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        if (uri == null || Build.VERSION.SDK_INT < 29) return
        context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
