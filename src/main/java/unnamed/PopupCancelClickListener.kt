/*
 * Click listener that dismisses the PopupWindow it was built with whenever its view is clicked.
 */
package unnamed

import android.view.View
import android.widget.PopupWindow

class PopupCancelClickListener(private val window: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View?) {
        window.dismiss()
    }
}
