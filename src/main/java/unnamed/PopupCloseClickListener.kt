/*
 * Click listener that calls dismiss on the held PopupWindow whenever the attached view is clicked.
 */
package unnamed

import android.view.View
import android.widget.PopupWindow

class PopupCloseClickListener(private val window: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View?) {
        window.dismiss()
    }
}
