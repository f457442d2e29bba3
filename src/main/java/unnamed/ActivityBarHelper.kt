/*
 * Sets one activity's status bar through a builder. The two setters only record choices, and
 * nothing reaches the window until setup runs. destroy drops the activity, so setup called after
 * it returns at once.
 */
package unnamed

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * The status bar of one screen: translucent over the content, and with dark icons on a light bar.
 */
class ActivityBarHelper private constructor(private var activity: Activity?) {

    private var translucent = false
    private var lightStatusBar = false

    fun setTranslucent(translucent: Boolean): ActivityBarHelper {
        this.translucent = translucent
        return this
    }

    fun setLightStatusBar(light: Boolean): ActivityBarHelper {
        this.lightStatusBar = light
        return this
    }

    fun setup() {
        // A destroyed helper, or an activity without a window, makes setup do nothing.
        val window = activity?.window ?: return
        if (translucent) {
            // The flag is only ever added, so setTranslucent(false) cannot clear a flag set
            // earlier.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older devices keep light icons.
        if (lightStatusBar && Build.VERSION.SDK_INT >= 23) {
            // The flag is OR-ed in, so the visibility flags already set stay as they are.
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    fun destroy() {
        activity = null
    }

    companion object {
        fun of(activity: Activity) = ActivityBarHelper(activity)
    }
}
