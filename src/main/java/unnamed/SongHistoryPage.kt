package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class SongHistoryPage : ApiData(), Serializable {
    @SerializedName("data")
    var data: List<SongHistoryItem>? = null
    @SerializedName("pagination")
    var pagination: Pagination? = null
}
