package unnamed

import rx.functions.Action1 as ActionCallback

/**
 * Stack-trace-only error callback; call simply forwards to onError.
 */
object ErrorStackPrinter : ActionCallback<Throwable> {

    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        e.printStackTrace()
    }

}
