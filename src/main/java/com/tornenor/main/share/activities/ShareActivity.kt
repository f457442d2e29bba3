/*
 * Lets the user pick a 10-second window of a song and records the cover screen into a video, with
 * the song playing behind a background image and timed lyrics. initData starts loading the song,
 * the lyrics and the background. Each loader sets one volatile flag and calls checkAllReady, which
 * closes the progress dialog only when all three flags are set. Tapping the toolbar image seeks to
 * the window, then CaptureHandler saves 100 frames on a background looper while composeVideo cuts
 * the audio. exportVideo encodes only after both scrollDone and captureReady are set. Saving frame
 * 0 posts VideoSaveEvent, which opens the result fragment.
 */
package com.tornenor.main.share.activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.pedant.SweetAlert.SweetAlertDialog
import cn.pedant.SweetAlert.SweetProgressDialog

import com.flyco.roundview.RoundTextView
import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.share.fragments.CreateShareFragment
import com.tornenor.main.share.views.AudioScrollView
import com.tornenor.main.share.views.ShareMusicBgView
import com.tornenor.main.share.views.SongFrequencyView
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import rx.schedulers.Schedulers

import unnamed.AppHelper
import unnamed.BitmapUtil
import unnamed.ClipResultEvent
import unnamed.CommonUtils
import unnamed.DeviceUtils
import unnamed.DialogUtils
import unnamed.DownloadListener
import unnamed.FileDownloadManager
import com.liulishuo.filedownloader.BaseDownloadTask
import org.greenrobot.eventbus.EventBus
import unnamed.FfmpegCallback
import com.facebook.drawee.controller.ControllerListener
import unnamed.ImageLoader
import unnamed.LyricUrlResolver
import unnamed.MediaCache
import unnamed.MusicItem
import rx.Observable
import unnamed.PlayPageTypeBox
import unnamed.PlaySource
import unnamed.PlaySourceEvent
import unnamed.PlayTarget
import unnamed.PlaybackServiceBinder
import unnamed.PrefKeys
import rx.Subscriber
import unnamed.ScreenUtils
import org.greenrobot.eventbus.Subscribe
import rx.Subscription
import unnamed.SubscriptionManager
import unnamed.TimeFormatter
import unnamed.VideoEncoder
import unnamed.VideoSaveEvent

class ShareActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_share

    /**
     * Created in initData while the three resources load. Its dismiss listener finishes the
     * activity unless all three flags are true, so the dismiss from checkAllReady leaves the
     * activity open while an early user dismiss closes it.
     */
    private var progressDialog: SweetProgressDialog? = null
    /**
     * The three prepared flags are written from download and image-loader callbacks and read in
     * checkAllReady and the playback gestures. They are volatile so every thread sees the latest
     * write.
     */
    @Volatile
    private var isSongResourcePrepared = false
    /**
     * Set only by the background image listener's onFinalImageSet; a failed image never sets it.
     */
    @Volatile
    private var isGifResourcePrepared = false
    /**
     * Reset to false at each lyric attempt and set true on a cache hit or a finished download.
     */
    @Volatile
    private var isLrcResourcePrepared = false
    /**
     * Attempts allowed for each of the song and lyric downloads. Indexes 0, 1 and 2 run, and index
     * 3 returns at once, leaving that flag false and the dialog open.
     */
    private val retryTime = 3
    /**
     * Read from the launching intent in initData. Later paths use !! on it, so it must be set
     * before playback or capture events arrive.
     */
    private var music: MusicItem? = null

    /**
     * Binder to the playback service for the SHARE source. Its service can be null before binding,
     * so callers check it together with isBound.
     */
    private var playerManager: PlaybackServiceBinder? = null
    private var singleExecutor: ExecutorService? = null
    /**
     * Resolves lyric lines off the main thread before PlayTarget starts the lyric timer.
     */
    private var playExecutor: ExecutorService? = null
    /**
     * Emits every 200 ms to move the lyrics. It is also registered with SubscriptionManager so
     * that onDestroy can remove it.
     */
    private var progressSubscription: Subscription? = null
    /**
     * Start of the chosen window in whole seconds. Seeks multiply it by 1000 to get milliseconds.
     */
    private var currentPosition: Int = 0
    /**
     * Latest window start in seconds, set to duration minus 10 s when the SHARE source event
     * arrives; it stays 300 until then.
     */
    private var startSecond = 300

    private var scrollScale = 15f
    /**
     * One result fragment for the whole activity. onBackPressed uses isAdded to tell whether the
     * result is showing.
     */
    private val fragment = CreateShareFragment()
    /**
     * Set to a new timestamp-named file in cropDir for each picked image, and read again when the
     * crop result returns.
     */
    private lateinit var cropFile: File
    /**
     * Deleted and recreated in initData, so crop files from earlier runs are removed.
     */
    private lateinit var cropDir: File

    /**
     * Each lyric line gets one of the two typefaces, chosen by whether the line contains Chinese
     * text.
     */
    private var lyricsCnTypeface: Typeface? = null
    private var lyricsEnTypeface: Typeface? = null
    /**
     * Built during construction, so it is tied to the looper of that thread. updateLyrics uses it
     * to post view changes from the timer thread.
     */
    private val mainHandler: Handler = Handler()
    /**
     * Background looper for CaptureHandler. It is started in init and ended with quitSafely in
     * onDestroy.
     */
    private val captureThread = HandlerThread("CaptureBg")
    private val captureHandler: CaptureHandler

    private lateinit var appContext: Context

    /**
     * Runs at construction, before initData. The thread must be started before its looper is read,
     * because HandlerThread.getLooper returns null for a thread that has not started.
     */
    init {
        captureThread.start()
        captureHandler = CaptureHandler(this, captureThread.looper)
        VideoEncoder.getInstance().init()
        // Holds the activity itself, which is later used as the context for the crop folder, the
        // encoder and toasts.
        appContext = this
    }

    /**
     * Set when the audio cut reports progress 0.
     */
    private var captureReady = false
    /**
     * Set by CaptureHandler after frame 99. exportVideo needs both flags, so whichever of the two
     * finishes last starts the encode.
     */
    private var scrollDone = false
    /**
     * Set in finish(). After that, captureFrame and exportVideo return at once.
     */
    private var finished = false

    /**
     * Saves one frame of the view as a numbered JPEG. The scaling, saving and file writing run on
     * the cached pool, so the capture looper can keep to its 100 ms rhythm.
     */
    private fun captureFrame(view: View, index: Int) {
        if (finished) return
        cachedExecutor.execute(Runnable {
            // Integer division comes first. Width 1080 gives 2 * 216, so frames are 432 px wide;
            // height is scaled the same way. Both are even, as h264 needs.
            val width = 2 * (view.width / 5)
            val height = 2 * (view.height / 5)

            val bitmap = if (DeviceUtils.hasNotch())
                BitmapUtil.captureViewNotch(view, width, height)
            else BitmapUtil.captureView(view, width, height)
            if (bitmap != null) {
                // Two-digit suffix, so frames are named image00 to image99 in capture order; index
                // 7 becomes image07.
                val suffix = if (index < 10) "0$index" else "$index"
                // Frame 0 is also the screenshot for the result fragment. The old file is deleted
                // first, and then VideoSaveEvent makes the activity open the fragment with that
                // path.
                if (index == 0) {
                    val file = File(MediaCache.getTempPicPath(this))

                    if (file.exists()) {
                        file.delete()
                    }
                    MediaCache.saveBitmap(bitmap, MediaCache.getTempPicPath(this))
                    EventBus.getDefault().post(VideoSaveEvent())
                }

                // Frames go to the app's external images folder, which exportVideo deletes after a
                // successful encode.
                val imgFile = File(view.context.getExternalFilesDir("images"), "image$suffix.jpg")
                val imagePath = imgFile.absolutePath
                MediaCache.saveBitmap(bitmap, imagePath)
            }
        })
    }


    /**
     * Cuts the cached song from the time shown in the start_time label into music/output.mp3. The
     * caller treats progress 0 from the callback as success. The song path is built from musicUrl,
     * which downloadMusic has already given its suffix.
     */
    private fun composeVideo(callback: FfmpegCallback) {
        val inputFile = MediaCache.getMusicPath(music!!.musicUrl)
        val audioPath = File(getExternalFilesDir("music"), "output.mp3").absolutePath
        val fromSecond = findViewById<TextView>(R.id.start_time).text.toString()
        VideoEncoder.getInstance().cutAudio(inputFile, fromSecond, audioPath, callback)
    }

    /**
     * Called from the audio-cut callback and from the capture handler. The guard lets only the
     * later of the two reach the encoder. On progress 0 the result is renamed, added to the media
     * store and scanned, the temporary music and images folders are deleted, and the fragment
     * moves on to its result. Any other progress shows a failure toast.
     */
    private fun exportVideo(context: Context) {
        if (!scrollDone || !captureReady) return
        if (finished) return
        VideoEncoder.getInstance().encodeSlideshow(context, object : FfmpegCallback {
            override fun onProgress(progress: Int) {
                if (progress == 0) {
                    val originFile = File(context.getExternalFilesDir("output"), "output.mp4")
                    // The current time in milliseconds gives each export its own file name.
                    val outputFile = File(context.getExternalFilesDir("output"), "/" + System.currentTimeMillis() + ".mp4")
                    originFile.renameTo(outputFile)
                    BitmapUtil.insertVideo(context, outputFile.absolutePath, (ScreenUtils.getScreenWidth(context) * 0.5f).toInt(),
                            (ScreenUtils.getScreenHeight(context) * 0.5f).toInt(), 10000)
                    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)))
                    MediaCache.deleteRecursively(context.getExternalFilesDir("music"))
                    MediaCache.deleteRecursively(context.getExternalFilesDir("images"))
                    fragment.goToResultAfterDelay()
                    Toast.makeText(context, "合成视频成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "合成视频失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onDone() {
            }

        })
    }


    /**
     * Deleting and then calling mkdir leaves an empty crop folder on every start.
     */
    private fun createCropDir() {
        cropDir = File(appContext.cacheDir, "crop")
        MediaCache.deleteRecursively(cropDir)
        cropDir.mkdir()
    }

    /**
     * Registers for events first, so the VideoSaveEvent and playback events below are received.
     * Then it wires the toolbar and the capture view, reads the music, starts the player, and
     * begins loading the three resources.
     */
    override fun initData() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        createCropDir()
        lyricsCnTypeface = ResourcesCompat.getFont(this, R.font.lyrics_cn)
        lyricsEnTypeface = ResourcesCompat.getFont(appContext, R.font.lyrics_en)
        findViewById<TextView>(R.id.tvMusicLyrics).typeface = lyricsCnTypeface
        // cover_layout is the view captured frame by frame.
        findViewById<FrameLayout>(R.id.cover_layout).isDrawingCacheEnabled = true
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.left_action).visibility = View.VISIBLE
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.left_action).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.left_action).text = resources.getText(R.string.str_back)
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.left_action).setOnClickListener { finish() }
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.right_img_action).visibility = View.VISIBLE
        findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.right_img_action).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_share_right))
        GrowingIO.setViewID(findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.right_img_action), "share_video_download_tag")
        // capturing is never cleared in this class, so a second tap does nothing and the video is
        // made once per activity.
        findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.right_img_action).setOnClickListener {
            if (!capturing) {
                capturing = true
                scrollDone = false
                captureReady = false
                // Window start in seconds, taken from the current scroll offset; the seek takes it
                // in milliseconds.
                currentPosition = findViewById<SongFrequencyView>(R.id.song_frequency)
                        .positionToFraction(findViewById<AudioScrollView>(R.id.scroll_view).scrollX)
                        .toInt()
                playerManager?.service?.progress = currentPosition * 1000
                // The view switch, the capture start and the audio cut are posted 10 ms later on
                // the main looper, after the seek call has returned.
                Handler(Looper.getMainLooper()).postDelayed({
                    showResultViews()
                    // Capture and the audio cut run side by side, and either can finish first.
                    captureHandler.startCapture()
                    composeVideo(object : FfmpegCallback {
                        override fun onProgress(progress: Int) {
                            if (progress == 0) {
                                captureReady = true
                                exportVideo(appContext)
                            }
                        }

                        override fun onDone() {
                        }
                    })
                }, 10)
            }
        }
        // Must be set before startCapture. Without a view, handleMessage saves no frame but still
        // counts it.
        captureHandler.setCaptureView(findViewById(R.id.cover_layout))

        // The as cast throws if the extra is absent or of another type, so past this line music is
        // non-null even though its type is nullable.
        music = intent.getSerializableExtra(PrefKeys.musicInfo) as MusicItem
        findViewById<RoundTextView>(R.id.name).text = music?.name
        findViewById<RoundTextView>(R.id.author).text = music?.author
        playerManager = PlaybackServiceBinder(this, PlaySource.SHARE)
        singleExecutor = Executors.newSingleThreadExecutor()
        playExecutor = Executors.newSingleThreadExecutor()
        findViewById<SongFrequencyView>(R.id.song_frequency).setSongFrequency(music?.info?.songFrequency)
        playerManager!!.start()
        if (music != null) {
            ImageLoader.loadImage(music!!.coverImg, music!!.bgUrl, findViewById<ShareMusicBgView>(R.id.music_bg),
                    object : ControllerListener<Any> {
                        override fun onSubmit(id: String?, callerContext: Any?) {}

                        override fun onFailure(id: String?, throwable: Throwable?) {}

                        override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {}

                        override fun onIntermediateImageSet(id: String?, image: Any?) {}

                        // Only the final image counts toward readiness.
                        override fun onFinalImageSet(id: String?, imageInfo: Any?, animatable: Animatable?) {
                            isGifResourcePrepared = true
                            checkAllReady()
                        }

                        override fun onRelease(id: String?) {}
                    })
            // Clears pending downloads before the song and lyrics are queued.
            FileDownloadManager.getInstance().cancelAll()
            progressDialog = DialogUtils.createProgressDialogCancelable(this, true)
            progressDialog?.setOnDismissListener { if (!isSongResourcePrepared || !isLrcResourcePrepared || !isGifResourcePrepared) finish() }
            // Both loaders begin at attempt 0 and retry themselves on error.
            downloadMusic(music!!, 0)
            loadLyrics(music!!, 0)
        }
        initScrollListeners()
        GrowingIO.setViewID(findViewById<ImageView>(R.id.change_pic), "share_video_change_photo_tag")
        findViewById<ImageView>(R.id.change_pic).setOnClickListener {
            openImagePicker()
        }
        findViewById<TextView>(R.id.music_name).text = music?.name
        findViewById<TextView>(R.id.music_singer).text = music?.author
    }

    private var capturing = false

    /**
     * Touch down pauses playback and touch up or cancel seeks to the new window start. Returning
     * false leaves the gesture to the scroll view. Each scroll converts scrollX to seconds, moves
     * the waveform start and refreshes the time labels.
     */
    private fun initScrollListeners() {
        findViewById<AudioScrollView>(R.id.scroll_view).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        pausePlayback()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        seekPlayback()
                    }
                }
                return false
            }
        })
        findViewById<AudioScrollView>(R.id.scroll_view).setOnScrollListener(object : AudioScrollView.OnScrollListener {
            override fun onScroll(scrollX: Int) {
                currentPosition = findViewById<SongFrequencyView>(R.id.song_frequency).positionToFraction(scrollX).toInt()
                findViewById<SongFrequencyView>(R.id.song_frequency).setStartTime(currentPosition)
                refreshTimeLabels()
            }
        })
    }

    /**
     * Seeks only once the song file is ready, and then only after a 100 ms timer.
     */
    private fun seekPlayback() {
        if (isSongResourcePrepared) {
            Observable.timer(100, TimeUnit.MILLISECONDS).subscribe { seek(it) }
        }
    }

    /**
     * The timer value is ignored. The seek reads currentPosition as it stands when the timer fires
     * and converts it to milliseconds.
     */
    private fun seek(time: Long) {
        playerManager?.service?.progress = currentPosition * 1000
    }

    /**
     * Before the song file is ready, touches leave playback alone.
     */
    private fun pausePlayback() {
        if (isSongResourcePrepared) {
            playerManager?.service?.pause()
        }
    }

    /**
     * Hides the editing controls and shows the share row, the watermark image and the fragment
     * container. Capture starts right after, so the frames show this layout.
     */
    private fun showResultViews() {
        findViewById<LinearLayout>(R.id.share).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.waterMark).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.time_container).visibility = View.GONE
        findViewById<AudioScrollView>(R.id.scroll_view).visibility = View.GONE
        findViewById<View>(R.id.action_bar_container).visibility = View.GONE
        findViewById<ImageView>(R.id.change_pic).visibility = View.GONE
        findViewById<TextView>(R.id.start_time).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.audio).visibility = View.GONE
        findViewById<TextView>(R.id.tips).visibility = View.GONE
        findViewById<FrameLayout>(R.id.watermark).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
    }

    /**
     * Passes the path of the frame-0 screenshot, the music and the start label to the result
     * fragment. It mutes playback rather than pausing it.
     */
    private fun openShareFragment() {
        val bundle = Bundle()
        bundle.putString(PrefKeys.musicScreenshot, MediaCache.getTempPicPath(this))
        if (music != null) {
            bundle.putSerializable(PrefKeys.musicInfo, music!!)
            bundle.putString(PrefKeys.musicStartTime, findViewById<TextView>(R.id.start_time).text.toString())
        }
        playerManager?.service?.setVolume(0f, 0f)
        fragment.arguments = bundle
        replaceFragment(R.id.fragment, fragment)
    }

    private fun onPositionChanged() {
    }

    /**
     * Handles the picked image first and the crop result second. A GIF is loaded directly as the
     * background without cropping. Any other type goes to UCrop with a 9:16 ratio, capped at the
     * screen size, and written to a fresh cropFile.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == imageRequestCode) {
            if (data?.data != null) {
                val options = UCrop.Options()
                options.setHideBottomControls(true)
                cropFile = File(cropDir, "" + System.currentTimeMillis())
                val cr = appContext.contentResolver
                val mime = MimeTypeMap.getSingleton()
                // The extension comes from the content resolver's MIME type. An unknown type gives
                // null here and takes the crop path.
                val type = mime.getExtensionFromMimeType(cr.getType(Uri.parse(data.data.toString())))
                val file = Uri.parse(data.data.toString())
                if ("gif" == type) {
                    ImageLoader.loadImage("", file.toString(), findViewById<ShareMusicBgView>(R.id.music_bg))
                } else {
                    UCrop.of(file, Uri.fromFile(cropFile))
                            .withAspectRatio(9f, 16f)
                            .withMaxResultSize(ScreenUtils.getScreenWidth(this),
                                    ScreenUtils.getScreenHeight(this))
                            .withOptions(options)
                            .start(this)
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // cropFile was set in the pick branch before UCrop started.
            if (cropFile.exists()) {
                ImageLoader.loadImage(Uri.fromFile(cropFile), findViewById<ShareMusicBgView>(R.id.music_bg))
            }
        } else if (requestCode == UCrop.RESULT_ERROR) {
            Toast.makeText(appContext, "换图失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only avatar-type results with a bitmap replace the background. The bitmap is also saved at
     * the cached path for the music's bgUrl.
     */
    @Subscribe
    fun onEvent(event: ClipResultEvent) {
        if (event.bitmap != null && PrefKeys.avatar == event.type) {
            findViewById<ShareMusicBgView>(R.id.music_bg).setImageBitmap(event.bitmap)
            MediaCache.saveBitmap(event.bitmap, MediaCache.getCachedGif(music?.bgUrl))
        }
    }

    /**
     * Posted from a pool thread after frame 0 is saved. It moves to the UI thread because fragment
     * transactions run there.
     */
    @Subscribe
    fun onEvent(event: VideoSaveEvent) {
        runOnUiThread { openShareFragment() }
    }

    /**
     * The window is 10 s long, so a start of 42 gives labels for 42000 and 52000 ms.
     */
    private fun refreshTimeLabels() {
        findViewById<TextView>(R.id.start_time).text = TimeFormatter.format(currentPosition * 1000L)
        findViewById<TextView>(R.id.end_time).text = TimeFormatter.format((currentPosition + 10) * 1000L)
    }

    /**
     * Uses the cached file when there is one. Otherwise it downloads the suffixed URL, and on
     * error calls itself with index + 1, so at most retryTime attempts are made.
     */
    private fun downloadMusic(music: MusicItem, index: Int) {
        if (index >= retryTime) return
        isSongResourcePrepared = false
        val musicPath = MediaCache.getCachedMusic(music.musicUrl)
        if (musicPath != null) {
            Log.d("ShareActivity", "Music Complete")
            isSongResourcePrepared = true
            checkAllReady()
            return
        }
        var musicUrl = music.musicUrl
        // Adds the suffix only once and writes it back to music. Later lookups, retries and
        // composeVideo then all use the same URL.
        if (!musicUrl!!.contains("?foo=bar")) {
            music.musicUrl = musicUrl + "?foo=bar"
            musicUrl = music.musicUrl
        }
        val downloadManager: FileDownloadManager = FileDownloadManager.getInstance()
        downloadManager.setUrl(musicUrl).setSavePath(MediaCache.getMusicPath(musicUrl))
                .setListener(object : DownloadListener() {
                    override fun onStart(downloadTask: BaseDownloadTask, completedSize: Int, totalSize: Int) {}

                    override fun onProgress(downloadTask: BaseDownloadTask, completedSize: Int, totalSize: Int) {}

                    override fun onRetry(downloadTask: BaseDownloadTask, completedSize: Int, totalSize: Int) {}

                    override fun onCompleted(downloadTask: BaseDownloadTask) {
                        Log.d("ShareActivity", "Music Complete")
                        isSongResourcePrepared = true
                        checkAllReady()
                    }

                    override fun onError(downloadTask: BaseDownloadTask, error: Throwable) {
                        downloadMusic(music, index + 1)
                        Log.d("ShareActivity", "Music error")
                    }

                    override fun onWarn(downloadTask: BaseDownloadTask) {
                        Log.d("ShareActivity", "Music warn")
                    }

                }).start()
    }

    /**
     * A cache hit sets the flag at once; a miss hands off to downloadLyrics. Its error path
     * returns here with index + 1, so the retry limit is checked here and not in downloadLyrics.
     */
    private fun loadLyrics(music: MusicItem, index: Int) {
        if (index >= retryTime) return
        isLrcResourcePrepared = false
        var lrcPath: String? = MediaCache.getCachedLrc(music.lyricsUrl)
        if (lrcPath != null) {
            isLrcResourcePrepared = true
            checkAllReady()
            Log.d("ShareActivity", "Lrc Complete")
        } else {
            downloadLyrics(music, index)
        }
    }

    private fun downloadLyrics(music: MusicItem, index: Int) {
        var lrcUrl = music.lyricsUrl
        // Same once-only suffix rule as in downloadMusic, written back to music.lyricsUrl.
        if (!lrcUrl!!.contains("?foo=bar")) {
            music.lyricsUrl = lrcUrl + "?foo=bar"
            lrcUrl = music.lyricsUrl
        }
        val downloadManager: FileDownloadManager = FileDownloadManager.getInstance()
        downloadManager.setUrl(lrcUrl).setSavePath(MediaCache.getLrcPath(lrcUrl))
                .setListener(object : DownloadListener() {
                    override fun onStart(downloadTask: BaseDownloadTask, completedSize: Int, totalSize: Int) {

                    }

                    override fun onProgress(downloadTask: BaseDownloadTask, completedSize: Int, totalSize: Int) {
                    }

                    override fun onRetry(downloadTask: BaseDownloadTask, completedSize: Int, totalSize: Int) {
                    }

                    override fun onCompleted(downloadTask: BaseDownloadTask) {
                        isLrcResourcePrepared = true
                        checkAllReady()
                        Log.d("ShareActivity", "Lrc Complete")
                    }

                    override fun onError(downloadTask: BaseDownloadTask, error: Throwable) {
                        Log.d("ShareActivity", "Lrc error")
                        loadLyrics(music, index + 1)
                    }

                    override fun onWarn(downloadTask: BaseDownloadTask) {
                        Log.d("ShareActivity", "Lrc warn")
                    }
                }).start()
    }

    /**
     * Synchronized because the download and image-loader callbacks can call it at the same time.
     * The dialog is dismissed only when all three flags are true, so its dismiss listener sees
     * them set and keeps the activity.
     */
    @Synchronized
    private fun checkAllReady() {
        Log.e("ShareActivity ", " isSongResourcePrepared $isSongResourcePrepared"
                + " isGifResourcePrepared $isGifResourcePrepared"
                + " isLrcResourcePrepared $isLrcResourcePrepared")
        if (isSongResourcePrepared && isGifResourcePrepared && isLrcResourcePrepared) progressDialog?.dismiss()
    }


    /**
     * Resumes SHARE playback only when the binder is bound and has a service.
     */
    override fun onResume() {
        super.onResume()
        Log.d("MainFragment", "onResume")
        if (playerManager?.service != null && playerManager!!.isBound) {
            playerManager?.service?.currentKey = PlaySource.SHARE
            playerManager?.service?.play()
        }
    }

    /**
     * Pauses under the same bound-and-service check as onResume.
     */
    override fun onPause() {
        super.onPause()
        Log.d("MainFragment", "onPause")
        if (playerManager?.service != null && playerManager!!.isBound) {
            playerManager?.service?.pause()
        }
    }

    /**
     * Stops the binder and unregisters from events, then shuts down both executors. It returns the
     * shared play service to the app's stored source key and clears it, removes the lyric timer,
     * and quits the capture looper. quitSafely delivers only messages already due.
     */
    override fun onDestroy() {
        super.onDestroy()
        playerManager!!.stop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        singleExecutor!!.shutdown()
        playExecutor!!.shutdown()
        AppHelper.get().playService.currentKey = AppHelper.get().playSource
        AppHelper.get().clearPlayService()
        SubscriptionManager.getInstance().removeSubscription(progressSubscription)
        captureThread.quitSafely()
    }

    /**
     * For the SHARE page it plays a one-song list, then resolves lyric lines on playExecutor. Only
     * after that does it post PlayTarget, so the timer starts once lyricLines is set, which
     * updateLyrics reads with !!.
     */
    @Subscribe
    fun onEvent(event: PlayPageTypeBox) {
        if (event.playPageType == PlaySource.SHARE && playerManager?.service != null && playerManager!!.isBound) {
            if (music != null) {
                playerManager?.service?.currentKey = PlaySource.SHARE
                val musicList = CopyOnWriteArrayList(mutableListOf(music!!))
                playerManager!!.service!!.playList(musicList, 0)
                playExecutor!!.execute {
                    music!!.lyricLines = LyricUrlResolver.getInstance().resolve(music!!.lyricsUrl)
                    EventBus.getDefault().post(PlayTarget(0, PlaySource.SHARE))
                }
            }
        }
    }

    /**
     * Starts the lyric timer for the SHARE page only.
     */
    @Subscribe
    fun onEvent(event: PlayTarget) {
        if (event.playPageType == PlaySource.SHARE) {
            startProgressTimer(music!!)
        }
    }

    @Subscribe
    fun onEvent(event: PlaySourceEvent) {
        if (event.playSource == PlaySource.SHARE) {
            // Example: duration 75000 gives (75000 - 10000) / 1000 = 65; integer division
            // truncates.
            startSecond = (playerManager!!.service!!.duration - 10000) / 1000
            onPositionChanged()
        }
    }

    /**
     * Removes any earlier timer so only one runs. The new one fires at once and then every 200 ms
     * on a new thread, each time reading the player position and updating the lyrics.
     */
    private fun startProgressTimer(music: MusicItem) {
        if (progressSubscription != null) {
            SubscriptionManager.getInstance().removeSubscription(progressSubscription)
            progressSubscription = null
        }
        progressSubscription = Observable.interval(0, 200L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Subscriber<Long>() {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                    }

                    override fun onNext(t: Long?) {
                        onTick(t)
                    }

                    fun onTick(t: Long?) {
                        updateLyrics(music, playerManager!!.currentPosition)
                    }
                })
        SubscriptionManager.getInstance().addSubscription(progressSubscription)
    }

    /**
     * The index is found on the timer thread and the views are set on the mainHandler thread. The
     * translation uses the same index when its list is long enough and stays empty otherwise.
     */
    private fun updateLyrics(music: MusicItem, position: Int) {
        val index = findLyricIndex(music, position)
        mainHandler.post {
            // A lyric without timed lines shows no line.
            var curLrc = music.lyricLines!!.getOrNull(index)?.content ?: ""
            var curTranLrc = ""
            val tranLrcList = music.tranLrcList
            if (tranLrcList != null && tranLrcList.isNotEmpty() && tranLrcList.size > index) {
                curTranLrc = tranLrcList[index].content
            }
            findViewById<TextView>(R.id.tvMusicLyrics).text = curLrc
            findViewById<TextView>(R.id.tvMusicTranLyrics).text = curTranLrc
            if (CommonUtils.containsChinese(curLrc)) {
                findViewById<TextView>(R.id.tvMusicLyrics).typeface = lyricsCnTypeface
            } else {
                findViewById<TextView>(R.id.tvMusicLyrics).typeface = lyricsEnTypeface
            }
            if (CommonUtils.containsChinese(curTranLrc)) {
                findViewById<TextView>(R.id.tvMusicTranLyrics).typeface = lyricsCnTypeface
            } else {
                findViewById<TextView>(R.id.tvMusicTranLyrics).typeface = lyricsEnTypeface
            }
        }
    }

    /**
     * Scans from the last line back and returns the last line whose start time is at or before
     * position. Example: times 0, 5000 and 9000 with position 6000 give index 1. Before the first
     * line's time, or with no lines, it returns 0.
     */
    private fun findLyricIndex(music: MusicItem, position: Int): Int {
        for (i in music.lyricLines!!.size - 1 downTo 0) {
            if (position >= music.lyricLines!![i].time) {
                return i
            }
        }
        return 0
    }

    /**
     * Runs on captureThread. Each message saves one frame and reposts itself until frames 0 to 99
     * exist, then starts the export.
     */
    inner class CaptureHandler(context: Context, looper: Looper) : Handler(looper) {
        /**
         * Message code for the capture ticks; stopCapture removes only this code.
         */
        private val captureWhat = 1001
        private var captureView: View? = null
        /**
         * Frame counter. It is never reset, so capture runs once per activity.
         */
        private var index = 0
        private var mContext: Context

        init {
            mContext = context
        }

        fun startCapture() {
            this.sendEmptyMessage(captureWhat)
        }

        fun setCaptureView(captureView: View) {
            this.captureView = captureView
        }

        fun stopCapture() {
            this.removeMessages(captureWhat)
        }

        // Captures one frame every 100 ms; after the 100th frame the video is exported
        override fun handleMessage(msg: Message?) {
            if (msg?.what == captureWhat) {
                captureView?.let {
                    captureFrame(it, index)
                }
                // Frame 99 was captured above before stopping, giving frames 0..99, about 10 s at
                // 100 ms. The encode waits until every frame has been saved.
                if (index >= 99) {
                    stopCapture()
                    cachedExecutor.shutdown()
                    // Blocks this looper thread for up to a minute while the saves still queued on
                    // the pool finish. The capture messages were removed first, so none wait
                    // behind it.
                    cachedExecutor.awaitTermination(1, TimeUnit.MINUTES)
                    scrollDone = true
                    exportVideo(mContext)
                } else {
                    this.sendEmptyMessageDelayed(captureWhat, 100)
                    index++
                }
            }
        }

    }

    /**
     * While the result fragment is on screen, back asks for confirmation instead of leaving.
     */
    override fun onBackPressed() {
        if (fragment.isAdded) {
            showCancelDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Confirm dismisses the dialog and finishes the activity, which also stops capture. Cancel
     * only dismisses, through CancelClickListener.
     */
    fun showCancelDialog() {
        val sweetDialog = SweetAlertDialog(this)
        sweetDialog.setTitleText(getString(R.string.str_tips))
                .setContentText(getString(R.string.cancel_generate_video))
                .setConfirmText(getString(R.string.str_ok))
                .setCancelText(getString(R.string.str_cancel))
                .setConfirmClickListener {
                    sweetDialog.dismiss()
                    this@ShareActivity.finish()
                }
                .setCancelClickListener(CancelClickListener(sweetDialog))
        sweetDialog.show()
    }

    /**
     * Sets finished so that captureFrame and exportVideo return early. It also removes pending
     * capture messages and shuts down the frame pool.
     */
    override fun finish() {
        super.finish()
        finished = true
        captureHandler.stopCapture()
        cachedExecutor.shutdown()
    }

    /**
     * Pool for frame saves. It is declared last, so it is initialised after the init block, which
     * does not use it.
     */
    private val cachedExecutor = Executors.newCachedThreadPool()
}
