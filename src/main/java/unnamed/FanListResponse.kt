package unnamed

import java.io.Serializable

open class FanListResponse : ApiData(), Serializable {
    @ApiField(name = "data")
    var items: List<UserSummary>? = null
        private set
    @ApiField(name = "pagination")
    var pagination: Pagination? = null
        private set
}
