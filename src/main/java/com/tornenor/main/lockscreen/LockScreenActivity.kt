/*
 * Shows a full-screen music lock screen above the keyguard, with cover, title, artist, clock and
 * previous, play/pause and next buttons. onCreate takes the playback service from AppHelper, fills
 * the views, binds the buttons, registers a minute-tick receiver and subscribes to EventBus;
 * onDestroy undoes the receiver and EventBus registrations. A PlayStateChangedEvent refreshes the
 * track and button, the tick refreshes the clock, and a slide on SlitherFinishLayout closes the
 * screen. Launcher.start sets LockScreenSetting enabled, and leaving or destroying the screen
 * clears it and sends the LOCK_SCREEN broadcast that LockScreenReceiver handles.
 */
package com.tornenor.main.lockscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.tornenor.main.R
import com.tornenor.main.player.PlaybackService
import org.greenrobot.eventbus.ThreadMode
import rx.functions.Action1
import unnamed.ActivityBarHelper
import unnamed.LockScreenSetting
import unnamed.AppHelper
import org.greenrobot.eventbus.EventBus
import unnamed.PlayStateChangedEvent
import com.jakewharton.rxbinding.view.RxView
import org.greenrobot.eventbus.Subscribe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class LockScreenActivity : AppCompatActivity() {
    /**
     * Taken once in onCreate; every view refresh and button goes through it, and each does nothing
     * while it is null.
     */
    private var playbackService: PlaybackService? = null

    /**
     * The three formats fill the time, date and weekday views through updateDateTime, which runs
     * only on the main thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
    private val dateFormat = SimpleDateFormat("MM月dd日", Locale.CHINA)
    private val weekFormat = SimpleDateFormat("E", Locale.CHINA)
    private var screenHelper: ActivityBarHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The LOCK_SCREEN broadcast goes out as the screen opens, and it is sent again from
        // onUserLeaveHint and onDestroy as the screen closes.
        sendLockScreenBroadcast()
        super.onCreate(savedInstanceState)
        setupWindow()
        setContentView(R.layout.activity_lock_screen)

        playbackService = AppHelper.get().playService
        updateUi()
        bindControls()
        registerTimeReceiver()

        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when this instance is not already subscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun setupWindow() {
        screenHelper = ActivityBarHelper.of(this)
        screenHelper!!.setup()
        // Show above the keyguard and dismiss it
        window.addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }

    private fun sendLockScreenBroadcast() {
        val intent = Intent()
        intent.action = "LOCK_SCREEN"
        sendBroadcast(intent)
    }

    private fun updateUi() {
        // Everything in this block, including the clock and the swipe-to-close listener, is set
        // only when a current song exists. With no song, the views keep their layout defaults and
        // the swipe is never wired.
        playbackService?.currentSong?.apply {
            val ivCover: SimpleDraweeView = findViewById(R.id.ivCover)
            ivCover.setImageURI(coverImg)

            updateDateTime()

            val tvMusic: TextView = findViewById(R.id.tvMusic)
            tvMusic.text = name
            val tvAuthor: TextView = findViewById(R.id.tvAuthor)
            tvAuthor.text = author

            if(playbackService!!.isPlaying) {
                findViewById<ImageView>(R.id.btnPlay).setImageResource(R.mipmap.lock_screen_btn_pause)
            }else {
                findViewById<ImageView>(R.id.btnPlay).setImageResource(R.mipmap.lock_screen_btn_play)
            }

            val slitherLayout: SlitherFinishLayout =
                    findViewById(R.id.sflLockScreen)
            slitherLayout.setOnSlitherFinishListener(object : SlitherFinishLayout.OnSlitherFinishListener {
                override fun onSlitherFinish() {
                    finish()
                }
            })

            slitherLayout.setTouchView(window.decorView)
        }

    }

    private fun bindControls() {
        val btnPrev: ImageView = findViewById(R.id.btnPrev)
        // throttleFirst passes the first click and drops further clicks for one second, so rapid
        // taps move at most one track per second.
        RxView.clicks(btnPrev).throttleFirst(1, TimeUnit.SECONDS).subscribe(object : Action1<Any> {
            override fun call(t: Any?) {
                playbackService?.playPrevious()
            }
        })

        val btnPlay: ImageView = findViewById(R.id.btnPlay)
        RxView.clicks(btnPlay).throttleFirst(1, TimeUnit.SECONDS).subscribe(object : Action1<Any> {
            override fun call(t: Any?) {
                playbackService?.togglePlayPause()
            }
        })

        val btnNext: ImageView = findViewById(R.id.btnNext)
        RxView.clicks(btnNext).throttleFirst(1, TimeUnit.SECONDS).subscribe(object : Action1<Any> {
            override fun call(t: Any?) {
                playbackService?.playNext()
            }
        })
    }

    private fun registerTimeReceiver() {
        val filter = IntentFilter(Intent.ACTION_TIME_TICK)
        // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code.
        // That is why it is registered here and must be unregistered in onDestroy.
        registerReceiver(timeTickReceiver, filter)
    }

    private val timeTickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_TIME_TICK == intent.action) {
                updateDateTime()
            }
        }
    }

    /**
     * Runs on the main thread for each play-state change. It repeats updateUi's track and button
     * refresh, without the clock or swipe setup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayStateChangedEvent) {
        updatePlayState()
    }

    private fun updatePlayState() {
        playbackService?.currentSong?.apply {
            val ivCover: SimpleDraweeView = findViewById(R.id.ivCover)
            ivCover.setImageURI(coverImg)

            val tvMusic: TextView = findViewById(R.id.tvMusic)
            tvMusic.text = name
            val tvAuthor: TextView = findViewById(R.id.tvAuthor)
            tvAuthor.text = author

            if(playbackService!!.isPlaying) {
                findViewById<ImageView>(R.id.btnPlay).setImageResource(R.mipmap.lock_screen_btn_pause)
            }else {
                findViewById<ImageView>(R.id.btnPlay).setImageResource(R.mipmap.lock_screen_btn_play)
            }
        }
    }

    /**
     * Leaving with Home clears the enabled flag, sends LOCK_SCREEN and closes the screen;
     * onDestroy then repeats the same flag change and broadcast.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        val intent = Intent()
        intent.action = "LOCK_SCREEN"
        LockScreenSetting.setEnabled(false)
        sendBroadcast(intent)
        finish()
    }

    /**
     * Being empty, Back never dismisses the lock screen; only the slide gesture, leaving the app
     * or a finish from code closes it.
     */
    override fun onBackPressed() {}

    override fun onDestroy() {

        val intent = Intent()
        intent.action = "LOCK_SCREEN"
        LockScreenSetting.setEnabled(false)
        sendBroadcast(intent)

        screenHelper?.destroy()
        unregisterReceiver(timeTickReceiver)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    private fun updateDateTime() {
        val now = Date()
        val time =  timeFormat.format(now)
        val date = dateFormat.format(now)
        val week = weekFormat.format(now)

        findViewById<TextView>(R.id.tvTime).text = time
        findViewById<TextView>(R.id.tvDate).text = date
        findViewById<TextView>(R.id.tvWeek).text = week
    }

    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, LockScreenActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the playback service,
            // start this screen. The enabled flag is set after the start is requested.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            LockScreenSetting.setEnabled(true)
        }
    }
}
