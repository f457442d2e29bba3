/*
 * An RxJava error action that undoes an optimistic like on one song.
 */
package unnamed

import rx.functions.Action1

import com.tornenor.main.R

class LikeRestoreAction(
        private val musicItem: MusicItem,
        private val previousLike: Int
): Action1<Throwable> {

    override fun call(e: Throwable) {
        // Rx calls call(), and onError can also be invoked directly.
        onError(e)
    }

    fun onError(e: Throwable) {
        // Sets isLike to the stored previousLike before the toast and stack trace.
        musicItem.isLike = previousLike

        ToastUtils.showToastResource(R.string.str_tips_action_error_by_network)

        e.printStackTrace()
    }
}
