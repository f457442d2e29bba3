package unnamed

import rx.functions.Action1 as ActionCallback

/**
 * Prints the error's stack trace and nothing else; shows no toast.
 */
object ErrorTraceLogAction : ActionCallback<Throwable> {
    override fun call(e: Throwable) {
        onError(e)
    }

    fun onError(e: Throwable) {
        e.printStackTrace()
    }
}
