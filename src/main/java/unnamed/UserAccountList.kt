/*
 * Wraps a list of accounts under "data", null when the key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class UserAccountList : ApiData(), Serializable {
    @SerializedName("data")
    var items: List<UserAccount>? = null
        private set


}
