/*
 * Dismiss listener that calls dismiss on its PopupWindow whenever it is notified.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissHandler(private val window: PopupWindow) :
    PopupWindow.OnDismissListener {

    override fun onDismiss() {
        window.dismiss()
    }

}
