/*
 * Dismiss listener that responds to the dismiss event by calling dismiss on its held window.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissNotifier(private val window: PopupWindow) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        window.dismiss()
    }
}
