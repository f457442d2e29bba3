/*
 * One page of comments together with the pagination the backend sends.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class CommentPage : ApiData(), Serializable {
    @SerializedName("data")
    var data: List<CommentItem>? = null
    @SerializedName("pagination")
    var pagination: Pagination? = null
}
