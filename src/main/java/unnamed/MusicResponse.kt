package unnamed

import java.io.Serializable

open class MusicResponse : ApiData(), Serializable {

    @ApiField(name = "pagination")
    var pagination: Pagination? = null
    /**
     * Starts as an empty list, while pagination starts null.
     */
    @ApiField(name = "data")
    var items: List<MusicItem> = ArrayList()

}
