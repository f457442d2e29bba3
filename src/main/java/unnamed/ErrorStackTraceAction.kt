/*
 * Rx error action: call forwards the throwable to onError, which prints its stack trace.
 */
package unnamed

import rx.functions.Action1

object ErrorStackTraceAction : Action1<Throwable> {
    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        e.printStackTrace()
    }
}
