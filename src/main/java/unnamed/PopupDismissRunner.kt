/*
 * Dismiss listener that runs dismiss on the PopupWindow given at construction whenever it is
 * notified.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissRunner(private val window: PopupWindow) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        window.dismiss()
    }
}
