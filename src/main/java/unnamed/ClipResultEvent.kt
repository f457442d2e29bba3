package unnamed

import android.graphics.Bitmap

/**
 * A cropped picture, posted by the crop screens: the bitmap, its file path when kept, and what it
 * is for (PrefKeys.avatar for the profile picture).
 */
class ClipResultEvent(val bitmap: Bitmap?, val path: String, val type: String)
