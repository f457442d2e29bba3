package unnamed

import java.io.Serializable

/**
 * One like notice: who liked one's comment, on which song, and when.
 */
open class SongHistoryItem : ApiData(), Serializable {
    @ApiField(name = "user")
    var user: UserSummary? = null
    @ApiField(name = "song")
    var song: MusicItem? = null
    @ApiField(name = "add_time")
    var addTime: String? = null
}
