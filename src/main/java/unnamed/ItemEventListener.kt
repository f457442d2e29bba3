/*
 * Player-to-card notifications for preparation, resuming and pausing.
 */
package unnamed

/**
 * What the player tells the song card on screen.
 */
interface ItemEventListener {
    fun onPrepared()
    fun onResume()
    fun onPause()
}
