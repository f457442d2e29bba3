/*
 * Describes one song that Gson reads from JSON, plus fields other code sets, such as the lyric
 * lists, the downloaded state and the playing flag. Fields without @SerializedName are still
 * matched by Gson under their own names. clone is public so callers can copy an item.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class MusicItem : ApiData(), Serializable, Cloneable {

    @SerializedName("uni_id")
    var uniId: String = ""

    @SerializedName("name")
    var name: String? = null
        private set


    @SerializedName("author")
    var author: String? = null
        private set


    @SerializedName("music_url")
    var musicUrl: String? = null

    /*
      * [Music Background Url]
    */
    @SerializedName("bg_url")
    var bgUrl: String? = null
        private set

    @SerializedName("lyrics_url")
    var lyricsUrl: String? = null
    /*
    * [Music Cover Image]
    * */
    @SerializedName("cover_img")
    var coverImg: String? = null
        private set

    @SerializedName("translation_url")
    var translationUrl: String? = null
        private set

    @SerializedName("comment_count")
    var commentCount: Int = 0

    var playCount: Int = 0
        private set

    @SerializedName("collect_count")
    var collectCount: Int = 0

    @SerializedName("is_like")
    var isLike: Int = 0

    @SerializedName("info")
    var info: Frequency? = null
        private set

    @SerializedName("user")
    var user: User? = null
        private set

    @SerializedName("share_link")
    var shareLink: String? = null
        private set
    @SerializedName("share_link_weibo")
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
     * Starts as an empty list, unlike the two lyric lists, which start as null.
     */
    var comments: List<LyricLine>? = ArrayList()
    /** isLike as a flag. */
    val liked: Boolean
        get() = isLike == 1

    /**
     * Object.clone gives a shallow copy: the copy shares its lists, user and info with the
     * original. Implementing Cloneable keeps it from throwing.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    open class Frequency : ApiData(), Serializable {

        @SerializedName("song_frequency")
        var songFrequency: List<Float>? = null
            private set
    }
}
