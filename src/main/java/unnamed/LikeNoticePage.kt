/*
 * A page of like notices and its pagination.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class LikeNoticePage : ApiData(), Serializable {
    @SerializedName("data")
    var data: List<LikeNotice>? = null
    @SerializedName("pagination")
    var pagination: Pagination? = null
}
