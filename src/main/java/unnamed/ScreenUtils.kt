/*
 * Static helpers reading display metrics from a given context, and the keyguard state from the
 * application context.
 */
package unnamed

import android.app.KeyguardManager
import android.content.Context

class ScreenUtils {
    companion object {

        /**
         * Adds 0.5 and truncates, rounding to the nearest pixel: 7 dp at density 1.5 gives 10.5 +
         * 0.5, which is 11.
         */
        @JvmStatic
        fun dp2px(context: Context, dp: Float): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()

        @JvmStatic
        fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        @JvmStatic
        fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

        /** The keyguard is up. */
        @JvmStatic
        fun isLockScreenEnabled(): Boolean = keyguard().isKeyguardLocked

        /** The keyguard has no PIN, pattern or password, so the app may show and lift it. */
        @JvmStatic
        fun isLockScreenAllowed(): Boolean = !keyguard().isKeyguardSecure

        /**
         * Fetched on every call.
         */
        private fun keyguard() =
            AppContext.get().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    }
}
