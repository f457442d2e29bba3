/*
 * Reports the position of a tapped song cell to its owner.
 */
package unnamed

interface SongClickListener {
    fun onSongClick(position: Int)
}
