/*
 * Gives Kotlin and Java code one static way to reach the application instance, and keeps the
 * logged-in IM account.
 */
package unnamed

import android.content.Context
import com.tornenor.main.TelbenexApplication

/**
 * The application context, and the IM account that is logged in.
 */
object AppContext {

    /**
     * Held only in memory: null until setAccount, and gone when the process ends.
     */
    private var account: String? = null

    @JvmStatic
    fun get(): Context = TelbenexApplication.getInstance()

    @JvmStatic
    fun getContext(): Context = get()

    @JvmStatic
    fun getAccount(): String? = account

    @JvmStatic
    fun setAccount(account: String?) {
        this.account = account
    }
}
