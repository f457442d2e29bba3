/*
 * Dismiss listener that calls dismiss on the held PopupWindow each time the dismiss event arrives.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissWatcher(private val window: PopupWindow) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        window.dismiss()
    }
}
