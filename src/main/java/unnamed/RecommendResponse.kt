/*
 * Gson maps both fields by their keys. data defaults to an empty list when absent, while recommend
 * stays null.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The discover page: its modules, and the three covers of the daily recommendation.
 */
open class RecommendResponse : ApiData(), Serializable {
    @SerializedName("data")
    var data: List<RecommendModule> = ArrayList()
    @SerializedName("recommend")
    var recommend: List<String>? = null
}
