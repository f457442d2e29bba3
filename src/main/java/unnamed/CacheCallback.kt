/*
 * Completion hooks for a song download; DownloadManager.addWhenDone supplies one.
 */
package unnamed

/**
 * Told when a song download ends: onComplete after a download, onFinish when it was already there
 * or failed.
 */
interface CacheCallback {
    fun onComplete()
    fun onFinish()
}
