/*
 * Declares callbacks for playback progress against duration and for play-state changes of a music
 * id.
 */
package unnamed

interface PlaybackListener {
    fun onProgressChanged(progress: Int, duration: Int, isCommonProgressUpdate: Boolean)
    fun onPlayStateChanged(isPlaying: Boolean, musicId: String)
}
