/*
 * Gathers the string keys under which values are stored and read, for example by
 * UserSessionManager and SettingStore through PreferenceHelper, alongside a few mutable in-memory
 * flags and counters shared by every caller. The keys are fixed vals. The vars and the contents of
 * historyList can be changed from anywhere, and this object does not write them to storage.
 */
package unnamed

object PrefKeys {
    val firstStartApp = "first_start_app"
    val firstStartMessageList = "first_start_message_list"
    val userToken = "user_token"
    val userId = "user_id"
    val userSex = "user_sex"
    val userInfo = "user_info"
    //音乐信息
    val musicInfo = "music_info"
    val musicLikes = "music_likes"
    val musicLikesNum = "music_likes_num"
    val musicScreenshot = "music_screenshot"
    val musicStartTime = "music_start_time"
    //推送音乐
    val pushMusic = "push_music"
    val musicDiscoverType = "music_discover_type"
    val musicDiscoverNum = "music_discover_num"
    val discoverMusics = "discover_musics"
    val recommendMusics = "recommend_musics"
    val relation = "relation"
    val code = "code"
    val page = "page"

    /**
     * UserSessionManager stores the NIM token under this key, and getNimToken reads it back when
     * no in-memory value is set.
     */
    val USER_NIM_TOKEN = "user_nim_token"
    val token = "token"
    val uid = "uid"

    /**
     * SettingStore keeps the whole AppConfig as one Gson JSON string under this key.
     */
    val setting = "setting"
    val ruid = "ruid"
    val device = "device"
    val gallery = "gallery"
    val tag = "tag"
    val activity = "activity"
    val activityTag = "activity_tag"
    val activityGame = "activity_game"
    val playMusic = "playMusic"
    val stopMusic = "stopMusic"
    val musicStartPlay = "musicStartPlay"
    val shareWx1 = "shareWX1"
    val shareWx2 = "shareWX2"
    val notification = "notification"

    val introduction = "introduction"
    val name = "name"
    val moduleType = "module_type"
    val url = "url"
    val uri = "uri"
    val avatar = "avatar"
    val appName = "音盒"
    val type = "type"
    val uniId = "uni_id"
    val commentId = "comment_id"
    val commentContent = "comment_content"

    val positionStart = "position_start"
    val positionEnd = "position_end"
    val allCount = "all_count"
    val songPlayTime = "song_play_time"

    var mainTipsEnabled: Boolean = true
    var secondTipsEnabled: Boolean = true
    var repeatCurrentSong: Boolean = false
    val likeTipsKey = "is_show_like_tips"
    val shareTipsKey = "is_show_share_tips"
    val danmuTipsKey = "is_show_danmu_tips"
    val screenLockKey = "is_screen_lock"
    val recyclerViewTypeKey = "recycler_view_type"
    val recommendShownTypeKey = "recommend_shown_type"
    val recommendTodayTimestampKey = "recommend_today_timestamp"
    val informContentKey = "inform_content"
    val userNameKey = "user_name"
    var lastDiscoverType = ""
    var discoverPosition: Int = 0
    /**
     * A val fixed at false, so isSkipDisabled always returns false.
     */
    val skipDisabled = false
    val autoShowCommentKey = "is_auto_show_comment"
    val collectOrUploadKey = "collect_or_upload"
    /**
     * The reference cannot be replaced, but the list is shared and any caller may add to or clear
     * it.
     */
    val historyList= arrayListOf<String>()
    val collectPlayerKey = "collect_player"
    val collectListKey = "collect_list"
    var extraText = ""
    /** The discover tab follows the player's next/previous unless this is set. */
    fun isSkipDisabled() = skipDisabled
    val extraTextKey = "extra_text"
}
