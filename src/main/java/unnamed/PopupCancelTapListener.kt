/*
 * Click listener that closes the given PopupWindow on every tap of the view it is set on.
 */
package unnamed

import android.view.View
import android.widget.PopupWindow

class PopupCancelTapListener(private val window: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View?) {
        window.dismiss()
    }
}
