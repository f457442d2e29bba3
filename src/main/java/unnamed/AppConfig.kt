/*
 * Holds app-wide settings that Gson reads from JSON, each field under its @SerializedName key. The
 * private setters make the values read-only to other code, while Gson still fills them by
 * reflection. A key missing from the JSON keeps the field's default, so the string fields fall
 * back to empty text; only userAgreement can start as null.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class AppConfig : ApiData(), Serializable {

    /**
     * 用户协议
     */
    @SerializedName("user_agreement")
    var userAgreement: String? = null
        private set
    /**
     * heardTime and recommendStartTime hold numbers as text, defaulting to "5" and "6", so any use
     * needs parsing.
     */
    @SerializedName("heard_time")
    var heardTime: String = "5"
        private set
    @SerializedName("recommend_start_time")
    var recommendStartTime: String = "6"
        private set
    @SerializedName("system_fans_avatar")
    var systemFansAvatar: String = ""
        private set
    @SerializedName("system_fans_name")
    var systemFansName: String = ""
        private set
    @SerializedName("system_fans_id")
    var systemFansId: String = ""
        private set
    @SerializedName("system_comment_like_name")
    var systemCommentLikeName: String = ""
        private set
    @SerializedName("system_comment_like_id")
    var systemCommentLikeId: String = ""
        private set
    @SerializedName("system_comment_like_avatar")
    var systemCommentLikeAvatar: String = ""
        private set
    @SerializedName("app_share_title")
    var appShareTitle: String = ""
        private set
    @SerializedName("app_share_small_title")
    var appShareSmallTitle: String = ""
        private set
    @SerializedName("app_share_link")
    var appShareLink: String = ""
        private set
    @SerializedName("app_share_icon")
    var appShareIcon: String = ""
        private set
    @SerializedName("app_share_content")
    var appShareContent: String = ""
        private set
    @SerializedName("app_share_prefix")
    var appSharePrefix: String = ""
        private set
}
