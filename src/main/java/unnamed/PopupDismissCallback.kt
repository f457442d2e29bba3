/*
 * Dismiss listener that, when notified, calls dismiss on the PopupWindow it holds.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissCallback(private val window: PopupWindow) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        window.dismiss()
    }

}
