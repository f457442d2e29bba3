/*
 * Click listener that dismisses the PopupWindow passed to its constructor when the view it is set
 * on is clicked.
 */
package unnamed

import android.view.View
import android.widget.PopupWindow

class PopupConfirmClickListener(private val window: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View?) {
        window.dismiss()
    }
}
