package unnamed

import java.io.Serializable

/**
 * The envelope of every backend answer: `code`, `msg` and the typed `data`.
 */
open class TypedResponse<T> : Serializable {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
}
