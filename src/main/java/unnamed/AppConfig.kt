package unnamed

import java.io.Serializable

/**
 * Every setter is private, so outside this class these values are only read.
 */
open class AppConfig : ApiData(), Serializable {

    /**
     * 用户协议
     */
    @ApiField(name = "user_agreement")
    var userAgreement: String? = null
        private set
    /**
     * Held as strings starting at "5" and "6"; any numeric use must parse them.
     */
    @ApiField(name = "heard_time")
    var heardTime: String = "5"
        private set
    @ApiField(name = "recommend_start_time")
    var recommendStartTime: String = "6"
        private set
    /**
     * The system_* and app_share_* values start empty rather than null, so an unset value reads as
     * an empty string.
     */
    @ApiField(name = "system_fans_avatar")
    var systemFansAvatar: String = ""
        private set
    @ApiField(name = "system_fans_name")
    var systemFansName: String = ""
        private set
    @ApiField(name = "system_fans_id")
    var systemFansId: String = ""
        private set
    @ApiField(name = "system_comment_like_name")
    var systemCommentLikeName: String = ""
        private set
    @ApiField(name = "system_comment_like_id")
    var systemCommentLikeId: String = ""
        private set
    @ApiField(name = "system_comment_like_avatar")
    var systemCommentLikeAvatar: String = ""
        private set
    @ApiField(name = "app_share_title")
    var appShareTitle: String = ""
        private set
    @ApiField(name = "app_share_small_title")
    var appShareSmallTitle: String = ""
        private set
    @ApiField(name = "app_share_link")
    var appShareLink: String = ""
        private set
    @ApiField(name = "app_share_icon")
    var appShareIcon: String = ""
        private set
    @ApiField(name = "app_share_content")
    var appShareContent: String = ""
        private set
    @ApiField(name = "app_share_prefix")
    var appSharePrefix: String = ""
        private set
}
