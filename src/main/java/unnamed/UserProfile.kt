package unnamed

import java.io.Serializable

open class UserProfile : ApiData(), Serializable {
    /**
     * Every field starts null; only userAge is closed to outside assignment.
     */
    @ApiField(name = "sex")
    var sex: Int? = null
    @ApiField(name = "birthday")
    var birthday: String? = null
    @ApiField(name = "user_age")
    var userAge: Int? = null
        private set
    @ApiField(name = "user_introduction")
    var introduction: String? = null
}
