package unnamed

import rx.functions.Action1

import com.tornenor.main.R

class RetryOnErrorAction(
        private val musicItem: MusicItem,
        private val position: Int
): Action1<Throwable> {

    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        // Sets isLike to the stored position before the toast and stack trace.
        musicItem.isLike = position

        ToastUtils.showToastResource(R.string.str_tips_action_error_by_network)

        e.printStackTrace()
    }
}
