/*
 * Fields are vals with defaults that Gson overwrites. code stays 0 when the key is absent.
 */
package unnamed

import java.io.Serializable

/**
 * The envelope of every backend answer: `code`, `msg` and the typed `data`. Gson fills it.
 */
open class TypedResponse<out T> : Serializable {
    val code: Int = 0
    val msg: String? = null
    val data: T? = null
}
