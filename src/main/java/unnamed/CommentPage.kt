package unnamed

import java.io.Serializable

open class CommentPage : ApiData(), Serializable {
    @ApiField(name = "data")
    var data: List<CommentItem>? = null
    @ApiField(name = "pagination")
    var pagination: Pagination? = null
}
