package unnamed

import java.io.Serializable

/**
 * The discover page: its modules, and the three covers of the daily recommendation.
 */
open class RecommendResponse : ApiData(), Serializable {
    @ApiField(name = "data")
    var data: List<RecommendModule> = ArrayList()
    @ApiField(name = "recommend")
    var recommend: List<String>? = null
}
