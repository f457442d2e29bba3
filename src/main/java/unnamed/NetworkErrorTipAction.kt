/*
 * Rx error action that shows a network-error toast from a string resource, then prints the
 * throwable's stack trace.
 */
package unnamed

import rx.functions.Action1

import com.tornenor.main.R

object NetworkErrorTipAction : Action1<Throwable> {

    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        ToastUtils.showToastResource(R.string.str_tips_action_error_by_network)

        e.printStackTrace()
    }
}
