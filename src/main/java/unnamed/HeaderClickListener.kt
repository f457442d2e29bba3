/*
 * Callback for a header's left and right click targets.
 */
package unnamed

import android.view.View

/**
 * A header's two sides: onLeftClick for the left title or icon, onRightClick for the right.
 */
interface HeaderClickListener {
    fun onLeftClick(view: View)

    fun onRightClick(view: View)
}
