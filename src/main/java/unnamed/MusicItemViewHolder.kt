/*
 * bind fills any card: its text, cover, like state and tap handlers. bindMusic is called as well
 * when the card's song is the one playing. It starts two main-thread timers that poll the binder
 * for the position. Both store the song in music, which the comment callbacks read. Likes change
 * the card at once, post a MusicLikeEvent and then call the backend. reportHeard fires at most
 * once per bindMusic.
 */
package unnamed

import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.tornenor.main.R
import com.tornenor.main.common.sketch.SketchImageView
import com.tornenor.main.main.MainService
import com.tornenor.main.main.dialog.CommentListDialogFragment
import com.tornenor.main.main.views.DarkProgressBar
import com.tornenor.main.main.views.DoubleLikeView
import com.tornenor.main.share.activities.ShareActivity
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * The home feed's song card: cover or GIF background, name, author, the lyric line being sung,
 * progress, likes and comments. A tap pauses or resumes, a double tap likes, the comment count
 * opens the song's comment sheet, whose comments the card posts, and share opens the video share.
 * While its song plays it follows the player and reports the play once AppConfig.heardTime seconds
 * have played.
 */
open class MusicItemViewHolder(itemView: View, callback: SongCardListener?) :
    BaseViewHolder(itemView), ItemEventListener, PlaybackListener, CommentListDialogFragment.CommentActionListener {

    /**
     * Public, so SongViewHolder can expose the lyric timer. Both are replaced on each bindMusic.
     */
    var progressSubscription: Subscription? = null
    var lyricSubscription: Subscription? = null

    private val background: SketchImageView = itemView.findViewById(R.id.giv_main)
    private val stopped: ImageView = itemView.findViewById(R.id.ivMusicStopped)
    private val tapArea: DoubleLikeView = itemView.findViewById(R.id.layoutDoubleLike)
    private val name: TextView = itemView.findViewById(R.id.tvMusicName)
    private val author: TextView = itemView.findViewById(R.id.tvMusicAuthor)
    private val lyric: TextView = itemView.findViewById(R.id.tvMusicLyrics)
    private val tranLyric: TextView = itemView.findViewById(R.id.tvMusicTranLyrics)
    private val progress: DarkProgressBar = itemView.findViewById(R.id.progressBar)
    private val like: ImageView = itemView.findViewById(R.id.ivLike)
    private val likeCount: TextView = itemView.findViewById(R.id.tvLikeCount)
    private val commentCount: TextView = itemView.findViewById(R.id.tvCommentCount)
    /**
     * Null until the first bind. The comment callbacks return early while it is null.
     */
    private var music: MusicItem? = null
    private var binder: PlaybackServiceBinder? = null
    /**
     * The last sheet opened from this card, refreshed after a successful send.
     */
    private var comments: CommentListDialogFragment? = null
    /**
     * Reset by bindMusic, so each new playing song is reported once.
     */
    private var heardReported = false

    fun bind(music: MusicItem, position: Int, binder: PlaybackServiceBinder, pauseListener: MusicAdapter.ItemPauseListener) {
        this.music = music
        this.binder = binder
        name.text = music.name
        author.text = music.author
        commentCount.text = music.commentCount.toString()
        showLike(music)
        // A downloaded song starts with the stopped mark shown.
        stopped.visibility = if (music.downloaded) View.VISIBLE else View.GONE
        // With play false this always shows the still cover.
        loadGif(music, "", false)
        tapArea.setDoubleLikeListener(object : DoubleLikeView.OnDoubleLikeListener {
            override fun onSingleTap() = pauseListener.onItemPause(stopped, music, position)

            override fun onDoubleTap() {
                // Double tap only ever likes, never unlikes.
                if (music.isLike == 0) toggleLike(music)
            }
        })
        // handleTap decides whether a tap counts as a single or a double tap.
        tapArea.setOnClickListener { tapArea.handleTap() }
        like.setOnClickListener { toggleLike(music) }
        itemView.findViewById<View>(R.id.tvComment).setOnClickListener { openComments(music) }
        itemView.findViewById<View>(R.id.tvShare).setOnClickListener {
            it.context.startActivity(Intent(it.context, ShareActivity::class.java).putExtra(PrefKeys.musicInfo, music))
        }
    }

    /**
     * Registers this card as the sheet's listener, so comments sent there arrive in onCommentSent.
     */
    fun openComments(music: MusicItem) {
        val sheet = CommentListDialogFragment.newInstance(music)
        sheet.setListener(this)
        comments = sheet
        var context = itemView.context
        // Unwraps ContextWrapper layers until it reaches the FragmentActivity whose fragment
        // manager can show the sheet.
        while (context !is FragmentActivity) context = (context as ContextWrapper).baseContext
        sheet.show(context.supportFragmentManager, "CommentListDialogFragment")
    }

    /** Posts the comment written in the sheet, at the song's current second. */
    override fun onCommentSent(msg: String) {
        val music = music ?: return
        if (msg.isBlank()) return
        // TreeMap keeps the request parameters sorted by key.
        val params = TreeMap<String, String>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.uniId] = music.uniId
        params[PrefKeys.commentContent] = msg
        // Whole seconds, truncated: 83500 ms gives "83". With no binder it is "0".
        params[PrefKeys.songPlayTime] = ((binder?.currentPosition ?: 0) / 1000).toString()
        // The request runs on a new thread and the result arrives on the main thread, where the
        // views are updated. Failures go to NetworkErrorTipHandler.
        ApiClient.createRetrofit().create(MainService::class.java).insertComment(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only code 201 counts as posted. Any other code shows the server's message.
                if (it.code == 201) {
                    music.commentCount++
                    commentCount.text = music.commentCount.toString()
                    comments?.refreshAfterSend()
                } else {
                    ToastUtils.showToast(it.msg)
                }
            }, NetworkErrorTipHandler)
    }

    override fun onCommentReplied(content: String, commentId: String, uId: String) {}

    /**
     * Keeps the card's count in step with a deletion made in the sheet.
     */
    override fun onCommentDeleted() {
        val music = music ?: return
        music.commentCount--
        commentCount.text = music.commentCount.toString()
    }

    /** The card's song is the one playing: follow the player's progress and lyrics. */
    fun bindMusic(music: MusicItem, binder: PlaybackServiceBinder, handler: Handler) {
        this.music = music
        heardReported = false
        loadGif(music, music.bgUrl ?: "", true)
        // Cancels the previous song's timers first, so rebinding never leaves two timers updating
        // the same views.
        SubscriptionManager.getInstance().removeSubscription(progressSubscription)
        SubscriptionManager.getInstance().removeSubscription(lyricSubscription)
        // interval ticks on a background scheduler. observeOn moves each tick to the main thread
        // before views are touched.
        progressSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onProgressChanged(binder.currentPosition, binder.duration, true); reportHeard(music, binder.currentPosition) }
        // Lyrics poll every 200 ms, more often than the progress bar's 500 ms.
        lyricSubscription = Observable.interval(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showLyrics(music, binder.currentPosition) }
        // Registered with the same SubscriptionManager the earlier removes take them out of.
        SubscriptionManager.getInstance().addSubscription(progressSubscription)
        SubscriptionManager.getInstance().addSubscription(lyricSubscription)
    }

    /** Shows the GIF at url while playing, else the still cover. */
    fun loadGif(music: MusicItem, url: String, play: Boolean) {
        // The GIF is used only when playing and given a non-empty url. Otherwise the cover image
        // is shown.
        if (play && url.isNotEmpty()) {
            Glide.with(background).asGif().load(url).into(background)
        } else {
            Glide.with(background).load(music.coverImg).into(background)
        }
    }

    fun reset() {
        progress.setProgress(0f)
        lyric.text = ""
        tranLyric.text = ""
    }

    override fun onPrepared() {
        stopped.visibility = View.GONE
        // Records the service's current song, read from the binder, as recently played.
        binder?.service?.currentSong?.let { RecentListCache.getInstance().addRecent(it) }
    }

    override fun onResume() {
        stopped.visibility = View.GONE
    }

    override fun onPause() {
        stopped.visibility = View.VISIBLE
    }

    override fun onProgressChanged(progress: Int, duration: Int, isCommonProgressUpdate: Boolean) {
        // The bar takes a fraction: 30000 of 120000 ms gives 0.25.
        this.progress.setProgress(progress.toFloat() / duration)
    }

    /** isPlaying: another page's song plays; otherwise musicId is the feed's song now playing. */
    override fun onPlayStateChanged(isPlaying: Boolean, musicId: String) {
        if (isPlaying) {
            stopped.visibility = View.VISIBLE
        } else if (musicId == music?.uniId) {
            stopped.visibility = View.GONE
        }
    }

    private fun showLyrics(music: MusicItem, position: Int) {
        // Picks the last line whose start is at or before the position, which relies on the lines
        // being sorted by time. With lines at 0, 5000 and 9000 ms, position 7000 shows the 5000
        // line. A missing list or an early position shows nothing.
        lyric.text = music.lyricLines?.lastOrNull { it.time <= position }?.content ?: ""
        tranLyric.text = music.tranLrcList?.lastOrNull { it.time <= position }?.content ?: ""
    }

    private fun showLike(music: MusicItem) {
        like.setImageResource(if (music.isLike == 1) R.drawable.ic_like_pressed else R.drawable.ic_like_normal)
        likeCount.text = music.collectCount.toString()
    }

    /** Shown at once; a network error puts it back. */
    private fun toggleLike(music: MusicItem) {
        // old is kept so a failure can undo the change.
        val old = music.isLike
        val type = if (old == 1) 0 else 1
        music.isLike = type
        // The count moves with the new state: +1 on like, -1 on unlike.
        music.collectCount += if (type == 1) 1 else -1
        showLike(music)
        // Lets other screens showing this song update before the backend answers.
        EventBus.getDefault().post(MusicLikeEvent(music.uniId, type))
        val params = TreeMap<String, String>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.uniId] = music.uniId
        params[PrefKeys.type] = type.toString()
        ApiClient.createRetrofit().create(MainService::class.java).updateCollect(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(LikeResponseHandler) { e ->
                LikeRestoreHandler(music, old).call(e)
                // Applies the opposite of the earlier count change and redraws the like.
                music.collectCount -= if (type == 1) 1 else -1
                showLike(music)
            }
    }

    private fun reportHeard(music: MusicItem, position: Int) {
        // The threshold in seconds comes from the settings. It defaults to 5 when the setting is
        // missing or not a number. "8", for example, means 8000 ms.
        val heardTime = SettingStore.getSetting()?.heardTime?.toIntOrNull() ?: 5
        if (heardReported || position < heardTime * 1000) return
        heardReported = true
        val params = TreeMap<String, String>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.uniId] = music.uniId
        ApiClient.createRetrofit().create(MainService::class.java).updateHeard(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ResponseStatusVerifier, ErrorTraceHandler)
    }
}
