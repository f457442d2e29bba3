/*
 * Gives each item its left and right offsets from its adapter position.
 */
package unnamed

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** A horizontal row's spacing: itemSpacing between items, startEndSpacing before the first and after the last. */
class SpacingItemDecoration(private val itemSpacing: Int, private val startEndSpacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view with no adapter position (-1) gets the middle spacing.
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position == 0) startEndSpacing else itemSpacing
        // With 5 items, item 0 gets startEndSpacing on its left and item 4 on its right. The
        // others get itemSpacing on the left and nothing on the right.
        outRect.right = if (position == state.itemCount - 1) startEndSpacing else 0
    }
}
