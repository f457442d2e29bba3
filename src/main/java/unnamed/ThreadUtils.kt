/*
 * Runs tasks on a cached pool that reuses idle threads and adds threads as needed, or posts them
 * to the main handler.
 */
package unnamed

import java.util.concurrent.Executors

object ThreadUtils {

    private val background = Executors.newCachedThreadPool()

    fun runInBackground(task: Runnable) {
        background.execute(task)
    }

    fun runOnMainThread(task: Runnable) {
        CommonUtils.getMainHandler().post(task)
    }
}
