/*
 * Rx error action whose call delegates to onError, which prints the throwable's stack trace.
 */
package unnamed

import rx.functions.Action1

object ErrorStackPrinter : Action1<Throwable> {

    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        e.printStackTrace()
    }

}
