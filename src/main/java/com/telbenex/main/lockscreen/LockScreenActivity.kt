/*
 * Shows a full-screen music lock screen over the keyguard, filled from the current item of the
 * playback service that BaseAppHelper provides. onCreate broadcasts LOCK_SCREEN, sets the window
 * flags, inflates the layout, fills the views and wires the previous, play and next buttons to the
 * service. It then registers on the default EventBus, so each LockScreenEvent redraws the screen.
 * Views are looked up once and kept in an id-keyed cache that every refresh shares. The
 * LockScreenState locked flag is set by start and cleared, with another LOCK_SCREEN broadcast,
 * when the screen is destroyed or the user leaves it.
 */
package com.telbenex.main.lockscreen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.tornenor.main.R
import com.telbenex.main.player.PlaybackService
import com.romainpiel.shimmer.Shimmer
import com.romainpiel.shimmer.ShimmerTextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import unnamed.BaseAppHelper
import unnamed.DraweeControllers
import org.greenrobot.eventbus.EventBus
import unnamed.ImageRequestBuilder
import unnamed.LockScreenEvent
import unnamed.LockScreenState
import unnamed.ResIds
import org.greenrobot.eventbus.Subscribe

/**
 * 锁屏页面
 */
class LockScreenActivity : AppCompatActivity() {

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a receiver or service,
         * launch this; the locked flag is set right after the launch request, not when the
         * activity actually appears.
         */
        fun start(context: Context) {
            val starter = Intent(context, LockScreenActivity::class.java)
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(starter)
            LockScreenState.instance.isLocked = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The LOCK_SCREEN broadcast goes out before the superclass call and before any view
        // exists.
        sendLockScreenBroadcast()
        super.onCreate(savedInstanceState)
        setupFullScreen()
        setContentView(R.layout.activity_lock_screen)
        val appHelper = BaseAppHelper.get()
        mPlayService = appHelper.getPlayService()
        updateUi()
        bindControls()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * One shimmer animator with a 2000 ms cycle, started again on every refresh and cancelled in
     * onDestroy.
     */
    private val shimmerHelper = Shimmer().setDuration(2000)

    private fun setupFullScreen() {
        if (window != null) {
            window.addFlags(LayoutParams.FLAG_FULLSCREEN or LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    or LayoutParams.FLAG_LAYOUT_IN_SCREEN) // 全屏显示
            window.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD or LayoutParams.FLAG_SHOW_WHEN_LOCKED) // 显示在锁屏界面之上
            // Before KitKat only the navigation bar is hidden; from KitKat on this value is
            // overwritten with the immersive full-screen set, which onWindowFocusChanged applies
            // again.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    private fun sendLockScreenBroadcast() {
        val intent = Intent()
        intent.action = "LOCK_SCREEN"
        sendBroadcast(intent)
    }

    /**
     * Assigned in onCreate before updateUi or any button handler can run; reading it earlier
     * throws.
     */
    private lateinit var mPlayService: PlaybackService

    private fun updateUi() {
        // With no current item the whole refresh is skipped, so cover, labels, play icon, slide
        // listener and shimmer keep their old state, which on the first call means unset.
        val item = mPlayService.currentItem ?: return
        val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(item.coverUrl))
                .setProgressiveRenderingEnabled(true)
                .build()
        val builder = DraweeControllers
                .newDraweeControllerBuilder()
                .setImageRequest(request)
        val controller = builder.setOldController((this.findCachedView(ResIds.id.ivCover) as SimpleDraweeView).controller)
                .build()
        (this.findCachedView(ResIds.id.ivCover) as SimpleDraweeView).controller = controller

        val now = Date()
        // Locale.CHINA fixes the formats, so pattern E gives a Chinese weekday name; all three
        // values are a snapshot and only change on the next refresh.
        val timeString = SimpleDateFormat("HH:mm", Locale.CHINA).format(now)
        val dateString = SimpleDateFormat("MM月dd日", Locale.CHINA).format(now)
        val weekString = SimpleDateFormat("E", Locale.CHINA).format(now)
        (this.findCachedView(ResIds.id.tvTime) as TextView).text = timeString
        (this.findCachedView(ResIds.id.tvDate) as TextView).text = dateString
        (this.findCachedView(ResIds.id.tvWeek) as TextView).text = weekString
        (this.findCachedView(ResIds.id.tvMusic) as TextView).text = item.title
        (this.findCachedView(ResIds.id.tvAuthor) as TextView).text = item.artist
        // The icon shows what a tap will do: pause while playing, play otherwise.
        if (mPlayService.isPlaying()) {
            (this.findCachedView(ResIds.id.btnPlay) as ImageView).setImageResource(R.mipmap.lock_screen_btn_pause)
        } else {
            (this.findCachedView(ResIds.id.btnPlay) as ImageView).setImageResource(R.mipmap.lock_screen_btn_play)
        }

        (this.findCachedView(ResIds.id.sflLockScreen) as SlitherFinishLayout).setOnSlitherFinishListener({
            // Finishing after a completed slide leads to onDestroy, which clears the locked flag
            // and broadcasts.
            finish()
        })
        (this.findCachedView(ResIds.id.sflLockScreen) as SlitherFinishLayout).setTouchView(window.decorView)
        shimmerHelper.start(this.findCachedView(ResIds.id.tvShimmer) as ShimmerTextView)
    }

    /**
     * Created on the first lookup; maps layout ids to their views.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        // A stored null, from an id not found in the layout, counts as missing, so that id is
        // searched again on every call.
        var v: View? = viewCache?.get(id)
        if (v == null) {
            v = findViewById(id)
            viewCache?.put(id, v)
        }
        return v
    }

    /**
     * The handlers only forward to the service; the screen redraws when a LockScreenEvent arrives,
     * not from these clicks.
     */
    private fun bindControls() {
        (findCachedView(ResIds.id.btnPrev) as ImageView).setOnClickListener({
            mPlayService.playPrevious()
        })
        (findCachedView(ResIds.id.btnPlay) as ImageView).setOnClickListener({
            mPlayService.togglePlayPause()
        })
        (findCachedView(ResIds.id.btnNext) as ImageView).setOnClickListener({
            mPlayService.playNext()
        })
    }

    /**
     * Every posted LockScreenEvent reruns the whole refresh, including a new cover request and a
     * fresh time and date.
     */
    @Subscribe
    fun onEvent(event: LockScreenEvent) {
        updateUi()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can come back while focus is away, so the immersive flags are set again each
        // time focus returns.
        if (hasFocus && window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    override fun onBackPressed() {
        // 锁屏页面不响应返回键
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back and menu are consumed by returning true; every other key goes to the default
        // handling.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_MENU -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        val intent = Intent()
        intent.action = "LOCK_SCREEN"
        // The flag is cleared before the broadcast is sent.
        LockScreenState.instance.isLocked = false
        sendBroadcast(intent)
        super.onDestroy()
        // The shimmer is cancelled only after the superclass call.
        shimmerHelper.cancel()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Leaving through home clears the flag, broadcasts and finishes; onDestroy then clears and
     * broadcasts again, so this path sends LOCK_SCREEN twice.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val intent = Intent()
        intent.action = "LOCK_SCREEN"
        LockScreenState.instance.isLocked = false
        sendBroadcast(intent)
        finish()
    }

}
