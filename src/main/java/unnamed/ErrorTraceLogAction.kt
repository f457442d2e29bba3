/*
 * Rx error action that prints the throwable's stack trace, with call delegating to onError.
 */
package unnamed

import rx.functions.Action1

object ErrorTraceLogAction : Action1<Throwable> {
    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        e.printStackTrace()
    }
}
