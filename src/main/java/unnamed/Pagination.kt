/*
 * Holds the next page number, nullable and defaulting to 0.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class Pagination : ApiData(), Serializable {
    @SerializedName("next_page_number")
    var nextPageNumber: Int? = 0
}
