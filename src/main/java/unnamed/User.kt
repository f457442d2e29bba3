package unnamed

import java.io.Serializable

/**
 * uid and avatar start null and can be assigned only inside this class.
 */
open class User : ApiData(), Serializable {

    @ApiField(name = "uid")
    var uid: String? = null
        private set
    @ApiField(name = "avatar")
    var avatar: ImageModel? = null
        private set

}
