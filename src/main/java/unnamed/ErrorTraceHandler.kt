/*
 * Rx error handler: call passes the throwable to onError, which prints its stack trace.
 */
package unnamed

import rx.functions.Action1

object ErrorTraceHandler : Action1<Throwable> {
    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        e.printStackTrace()
    }
}
