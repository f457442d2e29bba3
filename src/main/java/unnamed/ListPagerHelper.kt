/*
 * Puts a PagerSnapHelper on a RecyclerView and listens to its scrolling. Each time scrolling stops
 * on a page other than the one last reported, the listener hears that page's index.
 */
package unnamed

import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView

/**
 * Makes a list turn one full page at a time and reports the page it settles on.
 */
class ListPagerHelper {

    interface ListItemListener {
        fun onPageSelected(index: Int)
    }

    private val snapHelper = PagerSnapHelper()
    /**
     * Set it to the starting page, so that settling on that page is not reported as a change.
     */
    private var selectedIndex = 0
    private var listener: ListItemListener? = null

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    fun setItemListener(listener: ListItemListener) {
        this.listener = listener
    }

    fun attachTo(recyclerView: RecyclerView) {
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(view: RecyclerView, newState: Int) {
                val layoutManager = view.layoutManager ?: return
                // An empty list or missing layout manager reports nothing.
                val page = snapHelper.findSnapView(layoutManager) ?: return
                val index = layoutManager.getPosition(page)
                // Only idle states count: from page 0, a swipe settling on 1 reports 1 once, and
                // dragging back onto 1 reports nothing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && index != selectedIndex) {
                    selectedIndex = index
                    listener?.onPageSelected(index)
                }
            }
        })
    }
}
