package unnamed

import java.io.Serializable

/**
 * Base of every model the backend sends; alone it stands for a `data` with no fields read.
 */
open class ApiData : Serializable
