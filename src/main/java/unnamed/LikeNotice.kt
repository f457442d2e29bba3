/*
 * A like notice as Gson reads it from the backend.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One like notice: who liked one's comment, on which song, and when.
 */
open class LikeNotice : ApiData(), Serializable {
    @SerializedName("user")
    var user: UserSummary? = null
    @SerializedName("song")
    var song: MusicItem? = null
    @SerializedName("add_time")
    var addTime: String? = null
}
