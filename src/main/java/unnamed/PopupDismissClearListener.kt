/*
 * On dismissal, clears the listener on the CountDownManager singleton first, then calls dismiss on
 * the held PopupWindow.
 */
package unnamed

import android.widget.PopupWindow

class PopupDismissClearListener(private val window: PopupWindow) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        CountDownManager.getInstance().clearListener()
        window.dismiss()
    }
}
