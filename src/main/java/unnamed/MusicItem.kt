package unnamed

import java.io.Serializable

open class MusicItem : ApiData(), Serializable, Cloneable {

    @ApiField(name = "uni_id")
    var uniId: String = ""

    @ApiField(name = "name")
    var name: String? = null
        private set


    @ApiField(name = "author")
    var author: String? = null
        private set


    @ApiField(name = "music_url")
    var musicUrl: String? = null

    /*
      * [Music Background Url]
    */
    @ApiField(name = "bg_url")
    var bgUrl: String? = null
        private set

    @ApiField(name = "lyrics_url")
    var lyricsUrl: String? = null
    /*
    * [Music Cover Image]
    * */
    @ApiField(name = "cover_img")
    var coverImg: String? = null
        private set

    @ApiField(name = "translation_url")
    var translationUrl: String? = null
        private set

    @ApiField(name = "comment_count")
    var commentCount: Int = 0

    var playCount: Int = 0
        private set

    @ApiField(name = "collect_count")
    var collectCount: Int = 0

    @ApiField(name = "is_like")
    var isLike: Int = 0

    @ApiField(name = "info")
    var info: Frequency? = null
        private set

    @ApiField(name = "user")
    var user: User? = null
        private set

    @ApiField(name = "share_link")
    var shareLink: String? = null
        private set
    @ApiField(name = "share_link_weibo")
    var shareLinkWeibo: String? = null
        private set
    var duration: Int = 0

    var downloaded: Boolean = false

    var hasLyrics: Boolean = false
        private set
    /**
     * [Playing status]
     */
    @Volatile
    var playing: Boolean = false
    var lyricLines: List<LyricLine>? = null
    var tranLrcList: List<LyricLine>? = null
    /**
     * Starts as an empty list while lyricLines starts null, so readers must handle both.
     */
    var comments: List<LyricLine>? = ArrayList()
    /** isLike as a flag. */
    val liked: Boolean
        get() = isLike == 1

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    open class Frequency : ApiData(), Serializable {

        @ApiField(name = "song_frequency")
        var songFrequency: List<Float>? = null
            private set
    }
}
