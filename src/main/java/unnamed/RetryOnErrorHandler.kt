package unnamed

import rx.functions.Action1

import com.tornenor.main.R

class RetryOnErrorHandler(
        private val musicItem: MusicItem,
        private val position: Int
) : Action1<Throwable> {

    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        // isLike takes the constructor's position, so one handler serves exactly one item.
        musicItem.isLike = position

        ToastUtils.showToastResource(R.string.str_tips_action_error_by_network)

        e.printStackTrace()
    }

}
