/*
 * Minutes are not capped at 59: 3725000 ms gives "62:05". Locale.US keeps the digits ASCII.
 */
package unnamed

import java.util.Locale

object TimeFormatter {

    /** Milliseconds as "mm:ss", e.g. 65000 → "01:05" (ffmpeg also reads this form). */
    fun format(ms: Long): String = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)
}
