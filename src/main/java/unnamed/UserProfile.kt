/*
 * Profile details read from JSON; the nullable Int fields stay null when absent, and only userAge
 * is read-only to other code.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class UserProfile : ApiData(), Serializable {
    @SerializedName("sex")
    var sex: Int? = null
    @SerializedName("birthday")
    var birthday: String? = null
    @SerializedName("user_age")
    var userAge: Int? = null
        private set
    @SerializedName("user_introduction")
    var introduction: String? = null
}
