/*
 * Both show a short toast through the application context, so it does not depend on an activity.
 */
package unnamed

import android.support.annotation.StringRes
import android.widget.Toast

object ToastUtils {

    @JvmStatic
    fun showToastResource(@StringRes id: Int) {
        Toast.makeText(AppContext.get(), id, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(text: String?) {
        Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Top-level wrappers let Kotlin callers skip the ToastUtils prefix.
 */
fun showToast(text: String?) = ToastUtils.showToast(text)

fun showToastResource(@StringRes id: Int) = ToastUtils.showToastResource(id)
