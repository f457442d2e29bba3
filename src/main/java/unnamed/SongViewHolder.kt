/*
 * Wraps the player page's pause listener in the feed card's listener type, so the inherited bind
 * and tap handling serve unchanged.
 */
package unnamed

import android.os.Handler
import android.view.View

/**
 * The player page's song card: the home feed's card, paused and resumed through the player's
 * listener. Its seek timer is the card's lyric timer.
 */
class SongViewHolder(itemView: View, callback: SongCardListener?) : MusicItemViewHolder(itemView, callback) {

    /**
     * Read on each access, so it always names the timer that the latest bindMusic started.
     */
    val seekSubscription get() = lyricSubscription

    /**
     * An overload chosen by the listener type, delegating to the parent's bind.
     */
    fun bind(music: MusicItem, position: Int, binder: PlaybackServiceBinder, pauseListener: PlayerAdapter.PlayerItemPauseListener) {
        bind(music, position, binder, object : MusicAdapter.ItemPauseListener {
            override fun onItemPause(view: View, item: MusicItem, position: Int) = pauseListener.onItemPause(view, item, position)
        })
    }
}
