package unnamed

import java.io.Serializable

open class UserSummary : ApiData(), Serializable {
    @ApiField(name = "nickname")
    var nickname: String? = null
        private set
    @ApiField(name = "uid")
    var uid: String? = null
        private set


    @ApiField(name = "info")
    var info: UserProfile? = null
        private set
    @ApiField(name = "is_verified")
    var verified: Int = 0
        private set
    /**
     * attentionStatus and isAttentionMe are nullable but start at 0, while verified is a non-null
     * Int; only attentionStatus can be set from outside.
     */
    @ApiField(name = "attention_status")
    var attentionStatus: Int? = 0
    @ApiField(name = "avatar")
    var avatar: ImageModel? = null
        private set
    @ApiField(name = "is_attention_me")
    var isAttentionMe: Int? = 0
        private set
}
