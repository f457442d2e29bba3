/*
 * Dismiss listener that, on notification, calls dismiss on the PopupWindow passed in.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissListener(private val window: PopupWindow) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        window.dismiss()
    }
}
