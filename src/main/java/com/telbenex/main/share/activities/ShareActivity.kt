/*
 * Lets the user pick a slice of a song by scrolling a timeline, preview it with timed lyric lines
 * over a background image, and export it as a short video. setupViews loads the background and
 * downloads the song and lyric files, keeping a progress dialog up until all three are ready. Bus
 * events start playback, parse the lyrics and run a 200 ms timer that shows the current line.
 * Export captures 100 frames of the cover layout on a background thread while the audio slice is
 * cut in parallel. Whichever finishes second starts video synthesis, and frame 0 becomes the cover
 * that opens CreateShareFragment.
 */
package com.telbenex.main.share.activities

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
import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import com.telbenex.main.share.fragments.CreateShareFragment
import com.telbenex.main.share.views.AudioScrollView
import com.telbenex.main.share.views.ShareMusicBgView
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import rx.schedulers.Schedulers

import unnamed.BitmapUtils
import unnamed.CaptureDoneEvent
import unnamed.Constants
import unnamed.DeviceUtils
import unnamed.DialogUtils
import unnamed.DownloadListener
import unnamed.DownloadManager
import unnamed.DownloadTask
import unnamed.ImageLoadListener
import unnamed.ImageLoadedEvent
import unnamed.ImageLoader
import unnamed.LanguageUtils
import unnamed.Music
import unnamed.MediaPreparedEvent
import unnamed.PlayModeManager
import unnamed.PlaybackManager
import unnamed.PlaybackStateEvent
import unnamed.PlaySource
import unnamed.PlaySourceEvent
import rx.Observable
import unnamed.ScreenUtils
import unnamed.SynthesizeCallback
import unnamed.TextHelper
import rx.Subscriber
import unnamed.TimeUtils
import unnamed.VideoSynthesizer
import unnamed.VideoUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rx.Subscription

@Suppress("DEPRECATION")
class ShareActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_share

    private var music: Music? = null
    /**
     * Whole seconds into the song, worked out as scrollX / scrollUnit; export and touch release
     * multiply it by 1000 to seek.
     */
    private var currentSecond = 0

    /**
     * Starts at 300 and is replaced when MediaPreparedEvent arrives; updateSpaceWidth multiplies
     * it by scrollUnit to size the scrollable space.
     */
    private var pixelsPerUnit = 300

    /**
     * Scroll pixels per second; stays 0 until the selector has been measured, which is why
     * onScroll checks it before dividing.
     */
    private var scrollUnit = 0
    private var previewDuration = 15f

    /**
     * Created and bound in setupViews and unbound in onDestroy; the many !! uses below assume
     * setupViews has already run.
     */
    private var musicPlayer: PlaybackManager? = null
    private val context: Context = this

    private var progressDialog: SweetProgressDialog? = null
    private var singleExecutor: ExecutorService? = null
    private var updateExecutor: ExecutorService? = null
    /**
     * The current lyric timer; kept so that a restart or onDestroy can remove it from
     * PlayModeManager.
     */
    private var timerSubscription: Subscription? = null

    private var chineseTypeface: Typeface? = null
    private var englishTypeface: Typeface? = null
    private lateinit var cropDir: File
    private lateinit var cropFile: File
    /**
     * framesCaptured and audioReady are the two gates of synthesizeVideoNow; the export tap resets
     * both, and each producer sets its own flag before calling synthesizeVideoNow.
     */
    private var framesCaptured = false
    private var audioReady = false
    /**
     * Set on the first export tap; nothing in this class clears it, so a second tap does nothing.
     */
    private var exporting = false

    /**
     * 是否下载好资源
     */
    @Volatile
    private var songReady = false
    /**
     * These flags are written from the download and image-loader callbacks and read in
     * dismissProgressIfReady and in the dialog's dismiss listener.
     */
    @Volatile
    private var gifReady = false
    @Volatile
    private var lrcReady = false
    /**
     * Each download is attempted with retry 0, 1 and 2; a call with retry 3 returns at once,
     * leaving its flag false.
     */
    private val maxRetries = 3

    /**
     * Set by finish; captureViewNow and synthesizeVideoNow check it so that no new work starts
     * after the screen closes.
     */
    private var finished = false
    /**
     * Built while the activity is constructed on the main thread, so posts to it run on the UI
     * thread; updateLyricLine relies on this.
     */
    private val handler = Handler()
    private val captureThread = HandlerThread("CaptureBg")
    private val captureHandler: CaptureHandler
    /**
     * Saves the frames in parallel; CaptureHandler shuts it down and waits on it after the last
     * frame, and finish also shuts it down.
     */
    private val threadPool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * One fragment instance is reused, so onBackPressed can check isAdded and the synthesis
     * callback can call saveAndShare on it.
     */
    private val shareFragment = CreateShareFragment()

    /**
     * The thread must be started before its looper is read; getLooper waits until that looper is
     * prepared, so CaptureHandler always gets a live looper.
     */
    init {
        captureThread.start()
        captureHandler = CaptureHandler(this, captureThread.looper)
        VideoSynthesizer.get().prepare()
    }

    /**
     * Called both from the audio callback and from CaptureHandler after the last frame; only the
     * second caller finds both flags true and starts synthesis.
     */
    private fun synthesizeVideoNow(context: Context) {
        if (framesCaptured && audioReady && !finished) {
            VideoSynthesizer.get().synthesize(context, object : SynthesizeCallback {
                override fun onStart() {

                }

                override fun onResult(code: Int) {
                    // A code of 0 means success; any other code only shows a failure toast.
                    if (code == 0) {
                        // 原视频
                        val srcPath = File(context.getExternalFilesDir("output"), "output.mp4")
                        // Names the final file with the current time in milliseconds, so repeated
                        // exports do not overwrite one another.
                        val destPath = File(context.getExternalFilesDir("output"), "/" + System.currentTimeMillis() + ".mp4")

                        srcPath.renameTo(destPath)
                        // Passes the renamed file with half the screen width and height; for a
                        // 1080 × 1920 screen that is 540 × 960.
                        VideoUtils.synthesize(context, destPath.absolutePath, (0.5 * ScreenUtils.width(context)).toInt(), (0.5 * ScreenUtils.height(context)).toInt(), 10000)

                        // Asks the media scanner to index the new file so that it shows up in
                        // media apps.
                        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destPath)))
                        // Clears the cut audio and the saved frames, since they are only needed to
                        // build this video.
                        BitmapUtils.clearDir(context.getExternalFilesDir("music"))
                        BitmapUtils.clearDir(context.getExternalFilesDir("images"))
                        shareFragment.saveAndShare()
                        Toast.makeText(context, "合成视频成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "合成视频失败", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * Returns at once; the bitmap is captured and saved on threadPool, so frames can still be
     * saving when the next message arrives.
     */
    private fun captureViewNow(view: View, index: Int) {
        if (finished) {
            return
        }
        threadPool.execute({
            // Integer division comes before the float multiply: for width 1080, 1080/5 = 216, 2 ×
            // 216 / 1080 = 0.4, so the bitmap is 432 pixels wide.
            val scaleX = 2f * (view.width / 5) / view.width
            val scaleY = 2f * (view.height / 5) / view.height
            val bitmap = if (DeviceUtils.isOld())
                VideoUtils.captureBitmapGl(view, (view.width * scaleX).toInt(), (view.height * scaleY).toInt())
            else
                VideoUtils.captureBitmap(view, (view.width * scaleX).toInt(), (view.height * scaleY).toInt())
            bitmap?.let {
                // Pads to two digits (5 becomes "05", 12 stays "12"), which covers every index up
                // to 99, so the file names sort in frame order.
                val indexString = if (index < 10) "0$index" else "" + index
                // Frame 0 also replaces the cover file and posts CaptureDoneEvent, which opens
                // CreateShareFragment on the UI thread.
                if (index == 0) {
                    val coverFile = File(BitmapUtils.coverPath(this))
                    if (coverFile.exists()) {
                        coverFile.delete()
                    }
                    BitmapUtils.saveBitmap(it, BitmapUtils.coverPath(this))
                    EventBus.getDefault().post(CaptureDoneEvent())
                }
                val path = File(view.context.getExternalFilesDir("images"), "image$indexString.jpg").absolutePath
                BitmapUtils.saveBitmap(it, path)
            }
        })
    }

    private fun synthesizeAudioNow(callback: SynthesizeCallback) {
        // Uses the same songUrl value that checkSongResource downloaded to, including any appended
        // query, so the path matches the downloaded file.
        val songPath = BitmapUtils.songPath(music!!.songUrl)
        val path = File(getExternalFilesDir("music"), "output.mp3").absolutePath
        // Passes the start time as the text shown in the time view, which setTimeText fills from
        // TimeUtils.timeParse while scrolling.
        val second = findViewById<TextView>(R.id.time).text.toString()
        VideoSynthesizer.get().synthesizeAudio(songPath, second, path, callback)
    }

    /**
     * Deletes crops left from earlier runs and recreates the folder; onActivityResult writes each
     * new crop here.
     */
    private fun initCropDir() {
        cropDir = File(context.cacheDir, "crop")
        BitmapUtils.clearDir(cropDir)
        cropDir.mkdir()
    }

    override fun setupViews() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        initCropDir()

        // 需要计算 ImageView.onDraw 之后的宽度，所以放在 post 里面
        findViewById<ImageView>(R.id.selector).post {
            // Divides the measured selector width by ScreenUtils.dp of previewDuration to get the
            // pixels of scroll per second.
            scrollUnit = findViewById<ImageView>(R.id.selector).width / ScreenUtils.dp(this@ShareActivity, previewDuration)
        }

        chineseTypeface = ResourcesCompat.getFont(this, R.font.lyrics_cn)
        englishTypeface = ResourcesCompat.getFont(context, R.font.lyrics_en)
        findViewById<TextView>(R.id.tvMusicLyrics).typeface = chineseTypeface
        // cover_layout is the view that CaptureHandler captures each frame from.
        findViewById<FrameLayout>(R.id.cover_layout).isDrawingCacheEnabled = true

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        toolbar.findViewById<TextView>(R.id.left_action).visibility = View.VISIBLE
        toolbar.findViewById<TextView>(R.id.left_action).setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.left_action).text = resources.getText(R.string.str_cancel)
        toolbar.findViewById<TextView>(R.id.left_action).setOnClickListener { finish() }
        toolbar.findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = resources.getText(R.string.str_share_title)
        toolbar.findViewById<ImageView>(R.id.right_img_action).visibility = View.VISIBLE
        toolbar.findViewById<ImageView>(R.id.right_img_action).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_share_right))

        toolbar.findViewById<ImageView>(R.id.right_img_action).setOnClickListener {
            if (!exporting) {
                exporting = true
                framesCaptured = false
                audioReady = false
                // The second is taken from the scroll position at tap time; for example, scrollX
                // 260 with scrollUnit 13 gives 20, so playback seeks to 20000 ms.
                currentSecond = Math.abs(findViewById<AudioScrollView>(R.id.scroll_view).scrollX / scrollUnit)
                musicPlayer?.let { it.service?.seekTo(currentSecond * 1000) }
                // Waits 10 ms after the seek, then switches to share mode, starts frame capture
                // and cuts the audio slice at the same time.
                Handler(Looper.getMainLooper()).postDelayed({
                    showShareView()
                    captureHandler.startCapture()
                    synthesizeAudioNow(object : SynthesizeCallback {
                        override fun onStart() {

                        }

                        override fun onResult(code: Int) {
                            // On a nonzero code audioReady stays false, so synthesizeVideoNow
                            // never starts for this export.
                            if (code == 0) {
                                audioReady = true
                                // audio generation done at here
                                synthesizeVideoNow(context)
                            }
                        }
                    })
                }, 10)
            }
        }
        toolbar.findViewById<FrameLayout>(R.id.chat).visibility = View.GONE
        // Must be set before startCapture runs; CaptureHandler skips the capture while the view is
        // null but still counts the frame.
        captureHandler.setCaptureView(findViewById<FrameLayout>(R.id.cover_layout))

        // The launching intent must carry a Music under Constants.musicKey; a null extra makes
        // this non-null cast throw.
        music = intent.getSerializableExtra(Constants.musicKey) as Music
        findViewById<RoundTextView>(R.id.name).text = music?.name
        findViewById<RoundTextView>(R.id.author).text = music?.author
        // Binds playback for the SHARE source; the PlaySourceEvent, PlaybackStateEvent and
        // MediaPreparedEvent handlers below act only on that source.
        musicPlayer = PlaybackManager(this, PlaySource.SHARE)
        singleExecutor = Executors.newSingleThreadExecutor()
        updateExecutor = Executors.newSingleThreadExecutor()
        musicPlayer!!.bind()
        if (music != null) {

            ImageLoader.load(music!!.imageUrl, music!!.bgUrl, findViewById(R.id.music_bg), object : ImageLoadListener<Any> {
                override fun onSubmit(s: String?, o: Any?) {
                }

                override fun onFailure(s: String?, e: Throwable?) {
                }

                override fun onRetry(s: String?, e: Throwable?) {
                }

                override fun onProgress(s: String?, o: Any?) {
                }

                // Only a successful load sets gifReady; a failure leaves the progress dialog up.
                override fun onSuccess(s: String?, o: Any?, animatable: Animatable?) {
                    gifReady = true
                    dismissProgressIfReady()
                }

                override fun onRelease(s: String?) {
                }
            })
            // Resets the download manager before the song and lyric downloads are queued.
            DownloadManager.get().reset()
            progressDialog = DialogUtils.showProgress(this, true)
            // Dismissal happens either from dismissProgressIfReady, once all three flags are true,
            // or in some other way while a flag is still false, which closes the screen.
            progressDialog?.setOnDismissListener {
                if (!songReady || !lrcReady || !gifReady) finish()
            }
            checkSongResource(music!!, 0)
            checkLrcResource(music!!, 0)
        }
        bindScrollListeners()
        findViewById<ImageView>(R.id.change_pic).setOnClickListener { pickCoverImage() }

        findViewById<TextView>(R.id.music_name).text = music?.name
        findViewById<TextView>(R.id.music_singer).text = music?.author
    }

    private fun bindScrollListeners() {
        // Down pauses playback; up or cancel seeks to the scrolled second. Returning false lets
        // the scroll view still handle the touch.
        findViewById<AudioScrollView>(R.id.scroll_view).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> pauseMusicIfReady()
                    MotionEvent.ACTION_CANCEL -> startProgressTimer()
                    MotionEvent.ACTION_UP -> startProgressTimer()
                }
                return false
            }
        })
        findViewById<AudioScrollView>(R.id.scroll_view).setOnScrollListener(object : AudioScrollView.ScrollListener {
            override fun onScroll(x: Int) {
                if (scrollUnit != 0) {
                    // abs keeps the second positive; for example, x 390 with scrollUnit 13 shows
                    // second 30.
                    currentSecond = Math.abs(x / scrollUnit)
                    setTimeText(TimeUtils.timeParse(currentSecond * 1000L))
                }
            }
        })
    }

    private fun startProgressTimer() {
        if (songReady) {
            // Waits 100 ms, then reads the scroll position and seeks; the timer emits on RxJava's
            // computation scheduler, not the main thread.
            Observable.timer(100, TimeUnit.MILLISECONDS).subscribe({
                currentSecond = Math.abs(findViewById<AudioScrollView>(R.id.scroll_view).scrollX / scrollUnit)
                musicPlayer?.let { it.service?.seekTo(1000 * currentSecond) }
            })
        }
    }

    private fun pauseMusicIfReady() {
        if (songReady) {
            musicPlayer?.service?.pause()
        }
    }

    /**
     * Hides the timeline and edit controls and shows the share area, watermark and fragment
     * container before the first frame is captured.
     */
    private fun showShareView() {
        findViewById<LinearLayout>(R.id.share).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.waterMark).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.scroll_container).visibility = View.GONE
        findViewById<AudioScrollView>(R.id.scroll_view).visibility = View.GONE
        findViewById<View>(R.id.action_bar_container).visibility = View.GONE
        findViewById<ImageView>(R.id.change_pic).visibility = View.GONE
        findViewById<TextView>(R.id.time).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.audio).visibility = View.GONE
        findViewById<FrameLayout>(R.id.watermark).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
    }

    /**
     * Gives the fragment the cover path, the Music and the chosen start time, and mutes the player
     * instead of pausing it.
     */
    private fun showCreateFragment() {
        val bundle = Bundle()
        bundle.putString(Constants.coverKey, BitmapUtils.coverPath(this))
        if (music != null) {
            bundle.putSerializable(Constants.musicKey, music)
            bundle.putString(Constants.timeKey, findViewById<TextView>(R.id.time).text.toString())
        }
        musicPlayer?.service?.setVolume(0f, 0f)
        shareFragment.arguments = bundle
        addFragment(R.id.fragment, shareFragment)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * 更新空白宽度
     */
    private fun updateSpaceWidth() {
        val view = findViewById<View>(R.id.space)
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        // For example, scrollUnit 13, pixelsPerUnit 300 and a 1080-pixel screen give a width of 13
        // × 300 + 1080 = 4980 pixels; while scrollUnit is still 0 it is only the screen width.
        layoutParams.width = scrollUnit * pixelsPerUnit + ScreenUtils.width(this)
        findViewById<View>(R.id.space).layoutParams = layoutParams
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == cropRequestCode) {
            if (data?.data != null) {
                val options = UCrop.Options()
                options.setHideBottomControls(true)
                cropFile = File(cropDir, "" + System.currentTimeMillis())
                val contentResolver = context.contentResolver
                // Finds the picked file's extension from its MIME type so that GIFs can be told
                // apart from still images.
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(Uri.parse(data.data.toString())))
                val uri = Uri.parse(data.data.toString())
                // A GIF is loaded straight into the background without cropping; other images go
                // to UCrop at a 9:16 ratio, capped at the screen size.
                if ("gif" == extension) {
                    ImageLoader.load("", uri.toString(), findViewById(R.id.music_bg))
                } else {
                    UCrop.of(uri, Uri.fromFile(cropFile)).withAspectRatio(9F, 16F).withMaxResultSize(ScreenUtils.width(this), ScreenUtils.height(this)).withOptions(options).start(this)
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Relies on cropFile having been set when the crop was started in the branch above.
            if (cropFile.exists()) {
                ImageLoader.load(Uri.fromFile(cropFile), findViewById(R.id.music_bg))
            }
        } else if (requestCode == UCrop.RESULT_ERROR) {
            Toast.makeText(context, "换图失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }

    @Subscribe fun onEvent(event: ImageLoadedEvent) {
        // Acts only on bitmaps tagged with Constants.bitmapKey, shows the bitmap and saves it
        // under the path derived from the background URL.
        if (event.bitmap != null && event.key == Constants.bitmapKey) {
            val bitmap = event.bitmap
            findViewById<ShareMusicBgView>(R.id.music_bg).setImageBitmap(bitmap)

            BitmapUtils.saveBitmap(bitmap, BitmapUtils.imagePath(music?.bgUrl))
        }
    }

    @Subscribe fun onEvent(event: CaptureDoneEvent) {
        // The event is posted from a pool thread, so the fragment is added on the UI thread.
        runOnUiThread { showCreateFragment() }
    }

    private fun setTimeText(second: String?) {
        findViewById<TextView>(R.id.time).text = second
    }

    private fun checkSongResource(music: Music, retry: Int) {
        if (retry >= maxRetries) {
            return
        }
        songReady = false
        // A cached song skips the download entirely and counts as ready at once.
        val songFile = BitmapUtils.cachedSong(music.songUrl)
        if (songFile != null) {
            Log.d("ShareActivity", "Music Complete")
            songReady = true
            dismissProgressIfReady()
        } else {
            // The contains check appends the query only once, so retries reuse the same URL and
            // file path.
            if (!music.songUrl!!.contains("?foo=bar")) {
                music.songUrl = music.songUrl + "?foo=bar"
            }
            DownloadManager.get().url(music.songUrl).path(BitmapUtils.songPath(music.songUrl)).listener(object : DownloadListener() {
                override fun onPending(task: DownloadTask, current: Int, total: Int) {
                }

                override fun onRunning(task: DownloadTask, current: Int, total: Int) {
                }

                override fun onProgress(task: DownloadTask, current: Int, total: Int) {

                }

                override fun onComplete(task: DownloadTask) {
                    Log.d("ShareActivity", "Music Complete")
                    songReady = true
                    dismissProgressIfReady()
                }

                // Each failure starts a new download with retry + 1; after the third failed
                // attempt songReady stays false and the dialog stays up.
                override fun onFailure(task: DownloadTask, e: Throwable) {
                    checkSongResource(music, retry + 1)
                    Log.d("ShareActivity", "Music error")
                }

                override fun onWarn(task: DownloadTask) {
                    Log.d("ShareActivity", "Music warn")
                }
            }).start()
        }
    }

    private fun checkLrcResource(music: Music, retry: Int) {
        if (retry >= maxRetries) {
            return
        }
        lrcReady = false
        // Works like checkSongResource: a cached lyric file is ready at once, otherwise
        // downloadLrc fetches it, with at most three attempts.
        val lrcFile = BitmapUtils.cachedLrc(music.lrcUrl)
        if (lrcFile != null) {
            lrcReady = true
            dismissProgressIfReady()
            Log.d("ShareActivity", "Lrc Complete")
        } else {
            downloadLrc(music, retry)
        }
    }

    private fun downloadLrc(music: Music, retry: Int) {
        // The contains check appends the query only once, so retries reuse the same URL and
        // lrcPath.
        if (!music.lrcUrl!!.contains("?foo=bar")) {
            music.lrcUrl = music.lrcUrl + "?foo=bar"
        }
        DownloadManager.get().url(music.lrcUrl).path(BitmapUtils.lrcPath(music.lrcUrl)).listener(object : DownloadListener() {
            override fun onPending(task: DownloadTask, current: Int, total: Int) {

            }

            override fun onRunning(task: DownloadTask, current: Int, total: Int) {

            }

            override fun onProgress(task: DownloadTask, current: Int, total: Int) {

            }

            override fun onComplete(task: DownloadTask) {
                lrcReady = true
                dismissProgressIfReady()
                Log.d("ShareActivity", "Lrc Complete")
            }

            override fun onFailure(task: DownloadTask, e: Throwable) {
                Log.d("ShareActivity", "Lrc error")
                // Goes back through checkLrcResource so that the retry limit and the cache check
                // apply again.
                checkLrcResource(music, retry + 1)
            }

            override fun onWarn(task: DownloadTask) {
                Log.d("ShareActivity", "Lrc warn")
            }

        }).start()
    }

    /**
     * Synchronized because the download and image callbacks can call it from different threads; it
     * dismisses only when all three flags are true, so the dismiss listener then keeps the screen
     * open.
     */
    @Synchronized private fun dismissProgressIfReady() {
        Log.e("ShareActivity ", " isSongResourcePrepared $songReady isGifResourcePrepared $gifReady isLrcResourcePrepared $lrcReady")
        if (songReady && gifReady && lrcReady) {
            progressDialog?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("MainFragment", "onResume")
        // Resumes only when the service is bound and active, setting the SHARE playlist again
        // first.
        if (musicPlayer?.service != null && musicPlayer!!.isActive) {
            musicPlayer!!.service?.setPlaylist(PlaySource.SHARE)
            musicPlayer!!.service!!.play()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("MainFragment", "onPause")
        if (musicPlayer?.service != null && musicPlayer!!.isActive) {
            musicPlayer!!.service!!.pause()
        }
    }

    /**
     * Unregisters from the event bus and removes the lyric timer so no ticks reach a destroyed
     * screen, and ends the capture thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Assumes setupViews ran, since musicPlayer and both executors are created there.
        musicPlayer!!.unbind()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        singleExecutor!!.shutdown()
        updateExecutor!!.shutdown()
        PlayModeManager.get().remove(timerSubscription)
        captureThread.quit()
    }

    @Subscribe fun onEvent(event: PlaySourceEvent) {
        // Starts the song, then parses the lyrics on updateExecutor; the PlaybackStateEvent posted
        // afterwards starts the lyric timer only once the lyrics exist.
        if (event.source() == PlaySource.SHARE) {
            if (musicPlayer?.service != null && musicPlayer!!.isActive && music != null) {
                musicPlayer!!.service?.setPlaylist(PlaySource.SHARE)
                musicPlayer!!.service!!.playItem(music!!)
                updateExecutor!!.execute({
                    music!!.lyrics = TextHelper.get().parseLrc(music!!.lrcUrl)
                    EventBus.getDefault().post(PlaybackStateEvent(0, PlaySource.SHARE))
                })
            }
        }
    }

    @Subscribe fun onEvent(event: PlaybackStateEvent) {
        if (event.source() == PlaySource.SHARE) {
            startLyricSync(music!!)
        }
    }

    @Subscribe fun onEvent(event: MediaPreparedEvent) {
        if (event.source() == PlaySource.SHARE) {
            // Integer arithmetic: a playlistIndex of 190000 gives (190000 − 10000) / 1000 = 180,
            // after which the scrollable space is resized.
            pixelsPerUnit = (musicPlayer!!.service!!.playlistIndex - 10000) / 1000
            updateSpaceWidth()
        }
    }

    /**
     * Removes any running timer first, so only one lyric timer ticks at a time.
     */
    private fun startLyricSync(music: Music) {
        if (null != timerSubscription) {
            PlayModeManager.get().remove(timerSubscription)
            timerSubscription = null
        }
        // Ticks every 200 ms starting at once and reads the player position, off the main thread;
        // the subscription is registered with PlayModeManager so onDestroy can remove it.
        timerSubscription = Observable
                .interval(0, 200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Subscriber<Long>() {
                    override fun onNext(aLong: Long?) {
                        updateLyricLine(music, musicPlayer!!.position)
                    }

                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                    }
                })
        PlayModeManager.get().add(timerSubscription)
    }

    /**
     * The index is found on the timer thread; the text and typeface change is posted to the main
     * handler because views may only be touched on the UI thread.
     */
    private fun updateLyricLine(music: Music, currentPosition: Int) {
        val index = findLyricIndex(music, currentPosition)
        handler.post {
            val content = music.lyrics!![index].text
            findViewById<TextView>(R.id.tvMusicLyrics).text = content
            // Picks the Chinese or the English lyric font for each line based on its content.
            if (LanguageUtils.isChinese(content)) {
                findViewById<TextView>(R.id.tvMusicLyrics).typeface = chineseTypeface
            } else {
                findViewById<TextView>(R.id.tvMusicLyrics).typeface = englishTypeface
            }
        }
    }

    /**
     * Scans from the last line back and returns the last line whose start time is at or before the
     * position. With times 0, 5000 and 12000 ms, position 8000 gives 1 and position 12000 gives 2.
     */
    private fun findLyricIndex(music: Music, currentPosition: Int): Int {
        (music.lyrics!!.size - 1 downTo 0).forEach {
            if (currentPosition >= music.lyrics!![it].time) {
                return it
            }
        }
        // Reached only when the position is before every line's time, or when the list is empty.
        return 0
    }

    override fun onBackPressed() {
        // While the share fragment is showing, back asks for confirmation instead of leaving the
        // screen.
        if (shareFragment.isAdded) {
            showCancelDialog()
        } else {
            super.onBackPressed()
        }

    }

    fun showCancelDialog() {
        val cancelSweetDialog = SweetAlertDialog(this)
        cancelSweetDialog
                .setTitleText(getString(R.string.str_tips))
                .setContentText(getString(R.string.cancel_generate_video))
                .setConfirmText(getString(R.string.str_ok))
                .setCancelText(getString(R.string.str_cancel))
                .setConfirmClickListener {
                    // Confirm closes the dialog and the screen; cancel only closes the dialog,
                    // through DismissClickListener.
                    cancelSweetDialog.dismiss()
                    finish()
                }
                .setCancelClickListener(DismissClickListener(cancelSweetDialog))
                .show()
    }

    override fun finish() {
        super.finish()
        // Set after super.finish; it stops capture messages and shuts the pool, so any pending
        // capture or synthesis returns early.
        finished = true
        captureHandler.stopCapture()
        threadPool.shutdown()
    }

    /**
     * Captures the cover view every 100 ms (frames 0 to 99), then starts the video synthesis.
     */
    inner class CaptureHandler(context: Context, looper: Looper) : Handler(looper) {
        /**
         * Only counts up; because the export tap works once per activity, capture never starts
         * over from 0.
         */
        private var frameIndex = 0
        private var captureView: View? = null
        private var context: Context = context
        /**
         * The message code that marks a capture tick; stopCapture removes pending messages by this
         * code.
         */
        private val captureMessage = 1001

        fun setCaptureView(view: View) {
            captureView = view
        }

        /**
         * Each message captures one frame and schedules the next 100 ms later: 100 frames, 0 to
         * 99, over about ten seconds. After frame 99 it waits until the pool has saved every
         * frame, then marks frames done and tries to start synthesis.
         */
        override fun handleMessage(msg: Message?) {
            if (msg?.what == captureMessage) {
                if (captureView != null) {
                    // Only hands the capture to threadPool, so this thread can keep a steady 100
                    // ms pace.
                    captureViewNow(captureView!!, frameIndex)
                }
                if (frameIndex >= 99) {
                    stopCapture()
                    // No capture follows the last frame, so the pool is shut down and awaited here,
                    // on the capture thread.
                    threadPool.shutdown()
                    // Blocks this capture thread, with no real time limit, until all 100 submitted
                    // saves have finished, so synthesis never sees a missing frame.
                    threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                    framesCaptured = true
                    synthesizeVideoNow(context)
                } else {
                    // The increment takes effect before the delayed message runs on this same
                    // thread, so the next tick captures the next index.
                    sendEmptyMessageDelayed(captureMessage, 100)
                    frameIndex++
                }
            }
        }

        fun startCapture() {
            // Captures frame 0 at once; later frames follow at 100 ms intervals.
            sendEmptyMessage(captureMessage)
        }

        fun stopCapture() {
            // Used both by finish and after frame 99; removing pending messages ends the capture
            // loop.
            removeMessages(captureMessage)
        }
    }
}
