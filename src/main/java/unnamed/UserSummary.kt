/*
 * A short user entry for lists such as FanListResponse, read from JSON. attentionStatus is the
 * only field other code can set; it and isAttentionMe are nullable but start at 0 when their key
 * is missing.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class UserSummary : ApiData(), Serializable {
    @SerializedName("nickname")
    var nickname: String? = null
        private set
    @SerializedName("uid")
    var uid: String? = null
        private set


    @SerializedName("info")
    var info: UserProfile? = null
        private set
    @SerializedName("is_verified")
    var verified: Int = 0
        private set
    @SerializedName("attention_status")
    var attentionStatus: Int? = 0
    @SerializedName("avatar")
    var avatar: ImageModel? = null
        private set
    @SerializedName("is_attention_me")
    var isAttentionMe: Int? = 0
        private set
}
