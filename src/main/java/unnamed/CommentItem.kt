/*
 * One backend comment, filled by Gson from the snake_case keys. A key the response leaves out
 * keeps the initial value, e.g. commentId stays empty and the like count stays 0.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class CommentItem : ApiData(), Serializable {
    @SerializedName("comment_id")
    var commentId: String = ""
    @SerializedName("comment_content")
    var commentContent: String? = null
    @SerializedName("comment_time")
    var commentTime: String? = null
    @SerializedName("comment_like_count")
    var commentLikeCount: Int = 0
    @SerializedName("is_like")
    var isLike: Int = 0
    @SerializedName("user")
    var user: UserAccount? = null
}
