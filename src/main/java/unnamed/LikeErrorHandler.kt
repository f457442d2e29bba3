package unnamed

import org.greenrobot.eventbus.EventBus
import rx.functions.Action1

import com.tornenor.main.R

/**
 * position and isLike are the values that were already posted, kept so a failure can reverse them.
 */
internal class LikeErrorHandler(private val position: Int, private val isLike: Int) : Action1<Throwable> {
    override fun call(t: Throwable) {
        handleLikeError(t)
    }

    fun handleLikeError(t: Throwable) {
        t.printStackTrace()
        ToastUtils.showToastResource(R.string.str_tips_action_error_by_network)
        // Roll back the like state that was posted before the request
        EventBus.getDefault().post(CommentLikeEvent(position, Math.abs(isLike - 1)))
    }
}
