package unnamed

import java.io.Serializable

open class Pagination : ApiData(), Serializable {
    @ApiField(name = "next_page_number")
    var nextPageNumber: Int? = 0
}
