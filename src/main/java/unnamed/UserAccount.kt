package unnamed

import java.io.Serializable

/**
 * Only nickname and attention have public setters; every other field is assigned only inside this
 * class.
 */
open class UserAccount : ApiData(), Serializable {
    @ApiField(name = "netease_id")
    var neteaseId: String? = null
        private set
    @ApiField(name = "token")
    var token: String? = null
        private set
    @ApiField(name = "nickname")
    var nickname: String? = null
    @ApiField(name = "avatar")
    var avatar: ImageModel? = null
        private set
    @ApiField(name = "uid")
    var uid: String = ""
        private set
    @ApiField(name = "collect_count")
    var collectCount: Int = 0
        private set
    @ApiField(name = "attention_count")
    var attentionCount: Int = 0
        private set
    @ApiField(name = "fans_count")
    var fansCount: Int = 0
        private set
    @ApiField(name = "is_attention")
    var attention: Int = 0
    @ApiField(name = "music_count")
    var musicCount: Int = 0
        private set
    @ApiField(name = "info")
    var info: UserProfile? = null
        private set
    @ApiField(name = "is_verified")
    var verified: Int = 0
        private set
    @ApiField(name = "is_reg")
    var reg: Int = 0
        private set


}
