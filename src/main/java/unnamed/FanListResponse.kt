/*
 * Carries one page of users from JSON: the list under "data" plus paging info, both null when
 * absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class FanListResponse : ApiData(), Serializable {
    @SerializedName("data")
    var items: List<UserSummary>? = null
        private set
    @SerializedName("pagination")
    var pagination: Pagination? = null
        private set
}
