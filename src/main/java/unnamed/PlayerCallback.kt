/*
 * Hosts implement both methods, and the page calls them, passing a position for page changes.
 */
package unnamed

/**
 * What the player page tells the screen that hosts it.
 */
interface PlayerCallback {
    fun onPageChanged(position: Int)
    fun onLoadMore()
}
