/*
 * When notified of dismissal, resets the CountDownManager singleton by clearing its listener, then
 * calls dismiss on the held PopupWindow.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissResetListener(private val window: PopupWindow) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        CountDownManager.getInstance().clearListener()
        window.dismiss()
    }
}
