/*
 * Shows one "mine" sub-page as either a list or a grid fragment, toggled by a `CustomRadioGroup`.
 * It adds an optional shuffle button and an animated music icon that opens the player. `initData`
 * first builds a `PageController`, whose init sets up the toolbar, both fragments and the shuffle
 * button in that order. It then registers for EventBus events, and `onDestroy` unregisters.
 * `currentIndex` is written by `switchFragment` and read by `shufflePlayCurrentFragment`, so
 * shuffle always acts on the fragment last switched to. Sticky `PauseEvent`s start or stop the
 * `musicAnim` loop.
 */
package com.tornenor.main.setting.activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.player.PlayerActivity
import com.tornenor.main.setting.fragment.MineSubFragment
import com.tornenor.main.setting.views.CustomRadioGroup

import kotlinx.android.synthetic.main.activity_mine_sub.*

import org.greenrobot.eventbus.ThreadMode

import org.greenrobot.eventbus.EventBus
import unnamed.PauseEvent
import org.greenrobot.eventbus.Subscribe
import unnamed.UserSessionManager

class MineSubActivity : BaseActivity() {

    private val layoutId = R.layout.activity_mine_sub
    private lateinit var musicAnim: AnimationDrawable
    private lateinit var linearFragment: MineSubFragment  // 列表视图Fragment
    private lateinit var gridFragment: MineSubFragment  // 宫格视图Fragment
    /**
     * 0 means the list fragment and 1 means the grid fragment. Only `switchFragment` changes this
     * value.
     */
    private var currentIndex = 0  // 执行"随机播放"操作时用此值标识当前所在的视图Fragment

    companion object {
        private val TAG = MineSubActivity::class.java.simpleName

        /**
         * Title codes 1 to 4 pick the toolbar title; any other code gives an empty title.
         * `hasRandomButton` shows or hides `btnRandomPlay`.
         */
        fun start(context: Context, title: Int, hasRandomButton: Boolean) {
            val intent = Intent(context, MineSubActivity::class.java)
            intent.putExtra("page_title", title)
            intent.putExtra("is_show_random_btn", hasRandomButton)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = layoutId

    override fun initData() {
        // Must run before the EventBus calls below, because onEvent reads the lateinit musicAnim,
        // which is assigned only during this construction. The instance stays reachable as
        // btnRandomPlay's click listener.
        PageController()

        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun shufflePlayCurrentFragment() {
        // The else branch is reached only if `switchFragment` was given a type other than 0 or 1.
        when (currentIndex) {
            0 -> { linearFragment.shufflePlay() }
            1 -> { gridFragment.shufflePlay() }
            else -> { Log.e(TAG, "Unknown currentIndex.") }
        }
    }

    private fun switchFragment(type: Int) {
        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()
        // Each branch hides the other fragment and adds its own only on first use, so both
        // fragments survive switches instead of being recreated.
        when (type) {
            0 -> {
                if (gridFragment.isAdded) {
                    ft.hide(gridFragment)
                }
                if (!linearFragment.isAdded) {
                    ft.add(R.id.layoutContainer, linearFragment)
                }
                ft.show(linearFragment)
            }
            1 -> {
                if (linearFragment.isAdded) {
                    ft.hide(linearFragment)
                }
                if (!gridFragment.isAdded) {
                    ft.add(R.id.layoutContainer, gridFragment)
                }
                ft.show(gridFragment)
            }
        }
        ft.commit()
        // This is set even for an unknown type. In that case the transaction changes nothing, and
        // a later shuffle only logs an error.
        currentIndex = type
    }

    override fun onDestroy() {
        super.onDestroy()
        // This matches the registration in `initData`, so a destroyed activity receives no more
        // events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * 暂停事件 回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: PauseEvent) {
        // Because the subscription is sticky, the last `PauseEvent` is delivered on registration,
        // so the icon reflects the current pause state as soon as the screen opens. Posting to the
        // main looper defers the change to a later pass of the message loop.
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                val isPause = event.isPause
                // When paused the loop is stopped, otherwise it is started. The `isRunning` checks
                // make repeated events with the same state do nothing.
                if (isPause) {
                    if (musicAnim.isRunning) {
                        musicAnim.stop()
                    }
                } else if (!isPause) {
                    if (!musicAnim.isRunning) {
                        musicAnim.start()
                    }
                }

            }
        })
    }

    /**
     * This is an inner class so it can assign the activity's lateinit fields and use its views.
     * The order of the init calls matters: the fragments must exist before the radio listener can
     * switch between them.
     */
    inner class PageController : View.OnClickListener {

        init {
            setupToolbar()
            setupFragments()
            setupRandomButton()
        }

        /**
         * This returns 0 when the extra is missing, which leads to an empty title.
         */
        private fun getPageTitle(): Int = getIntent().getIntExtra("page_title", 0)

        private fun getTitleText(): String {
            return when(getPageTitle()) {
                1 -> { getString(R.string.str_mine_collect) }
                2 -> { getString(R.string.str_mine_upload) }
                3 -> { getString(R.string.str_mine_local_music) }
                4 -> { getString(R.string.str_mine_recently_played) }
                else -> { "" }
            }
        }

        private fun isRandomButtonVisible(): Boolean {
            // This defaults to true, so the button is hidden only when the extra is explicitly
            // false.
            return getIntent().getBooleanExtra("is_show_random_btn", true)
        }

        private fun setupToolbar() {
            setSupportActionBar(toolbar)
            val actionBar = getSupportActionBar()
            // The built-in title is hidden because the `toolbar_title` `TextView` shows the page
            // title instead.
            actionBar?.setDisplayShowTitleEnabled(false)


            toolbar_title.setTextColor(ContextCompat.getColor(this@MineSubActivity, R.color.white))
            toolbar_title.text = getTitleText()
            toolbar.setNavigationIcon(R.mipmap.ic_back)
            toolbar.setNavigationOnClickListener { finish() }

            // `onEvent` uses `musicAnim`, so it must be assigned here before `initData` registers
            // with EventBus.
            musicAnim = ContextCompat.getDrawable(this@MineSubActivity, R.drawable.music_loop) as AnimationDrawable
            music_loop.setImageDrawable(musicAnim)
            music_loop.visibility = View.VISIBLE
            music_loop.setOnClickListener {
                PlayerActivity.start(this@MineSubActivity)
            }
        }

        private fun setupFragments() {
            // Both fragments are created up front with the same title code and differ only in view
            // type, 0 or 1.
            linearFragment = createFragment(0)
            gridFragment = createFragment(1)

            // The list view is shown first, which matches `currentIndex`'s initial value of 0.
            switchFragment(0)

            crbSwitchType.setOnCheckItemListener(object : CustomRadioGroup.OnCheckItemListener {
                override fun onCheckItem(index: Int, tag: String) {
                    // The radio index is passed straight through as the fragment type.
                    switchFragment(index)
                }
            })
        }

        private fun createFragment(viewType: Int): MineSubFragment {

            val user = UserSessionManager.getUserInfo()
            // `sex` falls back to 1 when there is no user, no info, or no sex value.
            val sex = user?.info?.sex ?: 1
            return MineSubFragment.newInstance(getPageTitle(), viewType, sex)
        }

        private fun setupRandomButton() {
            btnRandomPlay.visibility = if (isRandomButtonVisible()) View.VISIBLE else View.GONE
            // This controller is the click listener, and `onClick` dispatches on the view id.
            btnRandomPlay.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            when(v.id) {
                R.id.btnRandomPlay -> {
                    shufflePlayCurrentFragment()
                }
                else -> { Log.e(TAG, "Unknown click event.") }
            }
        }
    }




}
