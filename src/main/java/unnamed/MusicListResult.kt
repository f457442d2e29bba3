package unnamed

import java.io.Serializable

open class MusicListResult : ApiData(), Serializable {
    /**
     * These keys are camelCase, unlike the snake_case keys of the other models.
     */
    @ApiField(name = "isMusicListFromRefresh")
    var isRefresh: Boolean = false
    @ApiField(name = "musicList")
    var musicList: List<MusicItem> = ArrayList()
}
