/*
 * Gson fills the fields from the snake_case keys in the annotations. songs starts as an empty
 * mutable list when the key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One discover module: a titled list of songs.
 */
open class RecommendModule : ApiData(), Serializable {
    @SerializedName("module_type")
    var moduleType: String? = null
    @SerializedName("module_name")
    var moduleName: String? = null
    @SerializedName("module_description")
    var moduleDescription: String? = null
    @SerializedName("songs")
    var songs: MutableList<MusicItem> = ArrayList()
}
