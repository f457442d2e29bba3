/*
 * One page of songs under "data" with paging info; the list defaults to empty, not null.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class MusicResponse : ApiData(), Serializable {

    @SerializedName("pagination")
    var pagination: Pagination? = null
    @SerializedName("data")
    var items: List<MusicItem> = ArrayList()

}
