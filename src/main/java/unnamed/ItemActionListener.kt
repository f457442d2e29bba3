package unnamed

import android.view.View

/**
 * A header's two sides: onItemClicked for the left title or icon, onItemLongClicked for the right.
 */
interface ItemActionListener {
    fun onItemClicked(view: View)

    fun onItemLongClicked(view: View)
}
