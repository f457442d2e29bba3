/*
 * The card calls these. onErrorInfo passes a code, the item position and optional text.
 */
package unnamed

/**
 * What a song card asks of the screen that holds it.
 */
interface SongCardListener {
    fun setRefreshEnabled(enabled: Boolean)
    fun onErrorInfo(code: Int, position: Int, text: String?)
}
