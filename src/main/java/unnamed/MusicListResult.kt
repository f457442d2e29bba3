/*
 * Pairs a song list with a refresh flag; unlike the other models, its JSON keys are camelCase.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class MusicListResult : ApiData(), Serializable {
    @SerializedName("isMusicListFromRefresh")
    var isRefresh: Boolean = false
    @SerializedName("musicList")
    var musicList: List<MusicItem> = ArrayList()
}
