/*
 * Shows one pushed song in a swipeable list and plays it through a PlaybackManager tied to the
 * push play source. initView sets up the views and Glide cover preloading, creates two
 * single-thread executors and binds the player, then loadSong fetches the song named by the intent
 * id and hands position 0 to playSong. playSong queues the play request on one executor and the
 * lyric download on the other, which reports back through LrcReadyEvent. EventBus handlers update
 * item flags and replay the current position, and onDestroy unbinds the player, stops both
 * executors and unregisters.
 */
package com.telbenex.main.jpush

import android.graphics.drawable.Drawable
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log

import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import com.telbenex.main.common.dtos.Response
import com.telbenex.main.common.views.BaseRecyclerView
import com.telbenex.main.main.MainService

import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.android.synthetic.main.activity_collect_song.*

import rx.schedulers.Schedulers

import unnamed.ApiClient
import unnamed.ActivityUtils
import unnamed.GlideApp
import unnamed.PlayModeManager
import unnamed.PlaybackManager
import unnamed.PlaySource
import unnamed.PlaySourceEvent
import unnamed.NextSongEvent
import unnamed.MediaPreparedEvent
import unnamed.LrcReadyEvent
import unnamed.ScreenUtils
import unnamed.SongSwipeHelper
import unnamed.Music
import unnamed.SongAdapter
import unnamed.SongPlayEvent
import unnamed.Constants
import unnamed.TextHelper
import unnamed.ToastUtils
import unnamed.UserSession
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider

class PushSongActivity : BaseActivity(), SongSwipeHelper.Callback {

    override val layoutId: Int = R.layout.activity_collect_song

    /**
     * Built while the activity is constructed on the main thread, so runnables posted here from
     * worker-thread event handlers run on the main thread.
     */
    private val handler = Handler()

    private var adapter: SongAdapter? = null
    private var currentPosition = 0

    private var player: PlaybackManager? = null
    private var playerExecutor: ExecutorService? = null
    private var workExecutor: ExecutorService? = null

    /**
     * Volatile because playSong resets it on the main thread while the LrcReadyEvent handler sets
     * it on the lyric worker thread, since EventBus delivers on the posting thread by default.
     */
    @Volatile
    private var lrcPrepared = false

    @Volatile
    private var mediaPrepared = false

    override fun initView() {
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        ActivityUtils.setBackground(this, R.mipmap.bg_default)
        player = PlaybackManager(this, PlaySource.PUSH)
        adapter = SongAdapter(player!!, handler, null)
        val preloadSizeProvider = FixedPreloadSizeProvider<String>(ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this))
        val preloadProvider = UrlPreloadProvider()

        // Keeps cover images for up to 10 upcoming rows in the Glide cache, using the full screen
        // size that UrlPreloadProvider also requests, so the preloaded entries can be reused.
        val preload = RecyclerViewPreloader(Glide.with(this), preloadProvider, preloadSizeProvider, 10)
        val mLayoutManager = LinearLayoutManager(this)
        recycleLayout.setLayoutManager(mLayoutManager)
        recycleLayout.addOnScrollListener(preload)
        recycleLayout.setNestedScrollingEnabled(false)

        val swipeHelper = SongSwipeHelper()
        swipeHelper.setCallback(this)
        swipeHelper.attach(recycleLayout)
        recycleLayout.setAdapter(adapter)

        // Each executor runs its tasks one at a time in order, so play requests are never handled
        // concurrently, and lyric downloads never block them.
        playerExecutor = Executors.newSingleThreadExecutor()
        workExecutor = Executors.newSingleThreadExecutor()
        // Binding may finish later, so a playSong task that runs before the service connects just
        // returns and the song is not played.
        player!!.bind()

        loadSong(intent.getStringExtra(Constants.KEY_ID))
    }

    /**
     * 获取推送的音乐
     */
    private fun loadSong(termId: String) {
        // The user id is added only when a session exists, while the term id from the intent is
        // always sent.
        val params = TreeMap<String, Any>()
        if (!TextUtils.isEmpty(UserSession.userId))
            params[Constants.KEY_USER_ID] = UserSession.userId
        params[Constants.KEY_TERM_ID] = termId
        ApiClient.retrofit.create(MainService::class.java)
                .getPushMusic(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { response: Response<Music>? ->
                    if (response != null && 200 == response.getCode() && response.data != null) {
                        adapter!!.items.clear()
                        adapter!!.items.add(response.data)
                        adapter!!.notifyDataSetChanged()
                        // currentPosition is still 0 here unless a swipe happened first.
                        playSong(currentPosition)
                    }
                }, Action1 { throwable: Throwable ->
                    throwable.printStackTrace()
                    ToastUtils.show(this, "获取歌曲信息失败，请检查网络")
                })
    }

    private fun playSong(position: Int) {
        lrcPrepared = false
        mediaPrepared = false
        resetItemStates(position)
        PlayModeManager.getInstance().stop()

        if (adapter!!.items[position].isPlayRequested) {
            //do nothing
            return
        }

        // Checking the flag again inside the task and setting it before playItem keeps a second
        // queued request for the same row from starting playback twice.
        playerExecutor!!.execute(Runnable waitPlayServiceReady@{
            if (player!!.service == null)
                return@waitPlayServiceReady
            if (adapter!!.items[position].isPlayRequested) {
                return@waitPlayServiceReady
            }
            adapter!!.items[position].setPlayRequested(true)
            player!!.service!!.playItem(adapter!!.items[position])
            // Both lyric texts are fetched one after the other, and the event carries the position
            // so the handler refreshes only that row.
            workExecutor!!.execute {
                adapter!!.items[position].setLrc(TextHelper.getInstance().fetch(adapter!!.items[position].lrcUrl))
                adapter!!.items[position].setExtraLrc(TextHelper.getInstance().fetch(adapter!!.items[position].extraLrcUrl))
                EventBus.getDefault().post(LrcReadyEvent(position))
            }
        })
    }

    /**
     * Clears the play request on the target row and the request and playing flags on its direct
     * neighbours, with bounds checks. For example, position 0 in a one-item list touches only item
     * 0.
     */
    private fun resetItemStates(adapterPosition: Int) {
        adapter!!.items[adapterPosition].setPlayRequested(false)
        if (adapterPosition - 1 >= 0) {
            adapter!!.items[adapterPosition - 1].setPlayRequested(false)
            adapter!!.items[adapterPosition - 1].setPlaying(false)
        }
        if (adapterPosition + 1 < adapter!!.items.size) {
            adapter!!.items[adapterPosition + 1].setPlayRequested(false)
            adapter!!.items[adapterPosition + 1].setPlaying(false)
        }
    }

    @Subscribe
    fun onEvent(event: LrcReadyEvent) {
        Log.d("MainFragment", "Lrc prepared")
        lrcPrepared = true
        // Skips the refresh while the player is inactive. The "lrc" payload lets the adapter
        // rebind only the lyrics.
        if (player!!.isActive) {
            handler.post(Runnable {
                adapter!!.notifyItemChanged(event.position, "lrc")
            })
        }
    }

    @Subscribe
    fun onEvent(event: MediaPreparedEvent) {
        Log.d("MainFragment", "Media player prepared")
        mediaPrepared = true
    }

    @Subscribe
    fun onEvent(playEvent: SongPlayEvent) {
        // Equivalent to currentPosition < size. Before the song loads the list is empty and 1 <= 0
        // fails, so the event is ignored.
        if (currentPosition + 1 <= adapter!!.items.size) {
            adapter!!.items[currentPosition].setPlaying(!playEvent.isPaused)
            adapter!!.items[currentPosition].setStarted(true)
            adapter!!.setStarted(true)
            if (PlayModeManager.canRefreshItem())
                adapter?.notifyItemChanged(currentPosition, "all")
            else
                adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * currentPosition is updated first so that later SongPlayEvent, PlaySourceEvent and
     * NextSongEvent handling targets the swiped row.
     */
    override fun onSwiped(position: Int) {
        currentPosition = position
        playSong(position)
    }

    override fun onDestroy() {
        super.onDestroy()
        player!!.unbind()
        // shutdown lets tasks that are already queued finish, but refuses new ones.
        playerExecutor!!.shutdown()
        workExecutor!!.shutdown()
        PlayModeManager.getInstance().stop()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * A play source change or a next-song event both restart the current row rather than moving to
     * another one.
     */
    @Subscribe
    fun onEvent(event: PlaySourceEvent) {
        playSong(currentPosition)
    }

    @Subscribe
    fun onEvent(event: NextSongEvent) {
        playSong(currentPosition)
    }

    private inner class UrlPreloadProvider : ListPreloader.PreloadModelProvider<String> {

        override fun getPreloadItems(position: Int): List<String> {
            val url = adapter!!.items[position].coverUrl
            // An empty cover URL yields no preload request for that row.
            return if (TextUtils.isEmpty(url)) Collections.emptyList() else Collections.singletonList(url!!)
        }

        override fun getPreloadRequestBuilder(url: String): RequestBuilder<Drawable> =
                GlideApp.with(this@PushSongActivity).load(url).override(ScreenUtils.getScreenWidth(this@PushSongActivity), ScreenUtils.getScreenHeight(this@PushSongActivity))
    }

    companion object

}
