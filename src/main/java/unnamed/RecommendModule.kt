package unnamed

import java.io.Serializable

/**
 * One discover module: a titled list of songs.
 */
open class RecommendModule : ApiData(), Serializable {
    @ApiField(name = "module_type")
    var moduleType: String? = null
    @ApiField(name = "module_name")
    var moduleName: String? = null
    @ApiField(name = "module_description")
    var moduleDescription: String? = null
    @ApiField(name = "songs")
    var songs: MutableList<MusicItem> = ArrayList()
}
