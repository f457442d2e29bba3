package unnamed

import java.io.Serializable

open class CommentItem : ApiData(), Serializable {
    @ApiField(name = "comment_id")
    var commentId: String = ""
    @ApiField(name = "comment_content")
    var commentContent: String? = null
    @ApiField(name = "comment_time")
    var commentTime: String? = null
    @ApiField(name = "comment_like_count")
    var commentLikeCount: Int = 0
    @ApiField(name = "is_like")
    var isLike: Int = 0
    @ApiField(name = "user")
    var user: UserAccount? = null
}
