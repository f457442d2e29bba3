/*
 * Detects a display cut-out from a framework resource, without a window.
 */
package unnamed

import android.content.res.Resources

object DeviceUtils {

    /** The screen has a cut-out (notch), as the framework's built-in display config says. */
    fun hasNotch(): Boolean {
        val res = Resources.getSystem()
        val id = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android")
        // An id of 0 means the resource is absent, and an empty string means no cut-out is
        // configured.
        return id != 0 && res.getString(id).isNotEmpty()
    }
}
