package unnamed

import java.io.Serializable

open class SongHistoryPage : ApiData(), Serializable {
    @ApiField(name = "data")
    var data: List<SongHistoryItem>? = null
    @ApiField(name = "pagination")
    var pagination: Pagination? = null
}
