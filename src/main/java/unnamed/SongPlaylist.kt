/*
 * playlist is never reassigned, but it starts empty and can be changed in place.
 */
package unnamed

/**
 * A stored list of songs (likes, uploads, recently played).
 */
class SongPlaylist {
    val playlist: MutableList<MusicItem> = ArrayList()
}
