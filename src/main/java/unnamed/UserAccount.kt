/*
 * A full user account read from JSON, with a login token, counts, a profile and Int flags. Most
 * setters are private; nickname and attention stay publicly settable, so other code can update
 * them on an object already read.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class UserAccount : ApiData(), Serializable {
    @SerializedName("netease_id")
    var neteaseId: String? = null
        private set
    @SerializedName("token")
    var token: String? = null
        private set
    @SerializedName("nickname")
    var nickname: String? = null
    @SerializedName("avatar")
    var avatar: ImageModel? = null
        private set
    @SerializedName("uid")
    var uid: String = ""
        private set
    @SerializedName("collect_count")
    var collectCount: Int = 0
        private set
    @SerializedName("attention_count")
    var attentionCount: Int = 0
        private set
    @SerializedName("fans_count")
    var fansCount: Int = 0
        private set
    @SerializedName("is_attention")
    var attention: Int = 0
    @SerializedName("music_count")
    var musicCount: Int = 0
        private set
    @SerializedName("info")
    var info: UserProfile? = null
        private set
    /**
     * verified and reg stay raw Int flags as read, with no Boolean view here, unlike
     * MusicItem.liked.
     */
    @SerializedName("is_verified")
    var verified: Int = 0
        private set
    @SerializedName("is_reg")
    var reg: Int = 0
        private set


}
