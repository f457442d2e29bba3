package unnamed

import java.io.Serializable

open class UserAccountList : ApiData(), Serializable {
    @ApiField(name = "data")
    var items: List<UserAccount>? = null
        private set


}
