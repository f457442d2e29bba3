/*
 * A minimal user read from JSON: an id and an avatar, both null when absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class User : ApiData(), Serializable {

    @SerializedName("uid")
    var uid: String? = null
        private set
    @SerializedName("avatar")
    var avatar: ImageModel? = null
        private set

}
