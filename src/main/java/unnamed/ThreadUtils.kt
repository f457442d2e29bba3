package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ThreadUtils {

    private val background = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun runInBackground(task: Runnable) {
        background.execute(task)
    }

    fun runOnMainThread(task: Runnable) {
        main.post(task)
    }
}
