/*
 * Shows a pageable list of collected songs and plays them through a PlaybackManager bound with the
 * COLLECT source. Startup reads the user id, list id, start index and song list from the launching
 * intent, fills the SongAdapter and starts the chosen row. Swipes, skip events and next-song
 * events move currentIndex and either call playAt or scroll to the new row. playAt hands work to
 * two single-thread executors, the second of which formats titles and posts an LrcReadyEvent;
 * together with MediaPreparedEvent, that event decides when the row is refreshed with the "lrc"
 * payload. Scrolling to the end calls loadMore, which pages further songs from the server until
 * the returned list id stops changing.
 */
package com.telbenex.main.setting.activities

import android.content.Intent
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
import com.telbenex.main.login.LoginService
import java.io.Serializable
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.android.synthetic.main.activity_collect_song.*
import rx.schedulers.Schedulers
import unnamed.ApiClient
import unnamed.ActivityUtils
import unnamed.Constants
import org.greenrobot.eventbus.EventBus
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.bumptech.glide.Glide
import unnamed.GlideApp
import unnamed.LrcReadyEvent
import unnamed.MediaPreparedEvent
import unnamed.Music
import unnamed.MusicList
import unnamed.NextSongEvent
import unnamed.PermissionUtils
import unnamed.PlayModeManager
import unnamed.PlaybackCallback
import unnamed.PlaybackManager
import unnamed.PlaySource
import unnamed.PlaySourceEvent
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.RequestBuilder
import unnamed.ScreenUtils
import unnamed.SkipNextEvent
import unnamed.SkipPrevEvent
import unnamed.SongAdapter
import unnamed.SongPlayEvent
import unnamed.SongSwipeHelper
import org.greenrobot.eventbus.Subscribe
import unnamed.TextHelper
import unnamed.UserSession
import rx.android.schedulers.AndroidSchedulers

/**
 * Acts as swipe listener, playback callback and load listener for its own views; the
 * PlaybackManager and SongAdapter are both constructed with this instance.
 */
class CollectSongActivity : BaseActivity(), SongSwipeHelper.Listener, PlaybackCallback, BaseRecyclerView.LoadListener {

    private val layoutId: Int = R.layout.activity_collect_song
    private var adapter: SongAdapter? = null
    private var playbackHelper: PlaybackManager? = null
    /**
     * Paging cursor sent with each load request; each successful response replaces it, and a
     * response that repeats it marks the list fully loaded.
     */
    private var listId: Int = 0
    /**
     * Adapter position of the row being played; every navigation handler changes it before calling
     * playAt or scrolling.
     */
    private var currentIndex: Int = 0
    private var musics: MusicList? = null
    /**
     * Songs from the intent; appended pages go into the adapter's items, so onBackPressed returns
     * only this initial list.
     */
    private var songs: List<Music>? = null
    /**
     * loading blocks overlapping page requests and is cleared on success or failure; allLoaded,
     * once set, stops paging for good.
     */
    private var loading: Boolean = false
    private var allLoaded: Boolean = false


    /**
     * Created with the activity on the UI thread, so runnables posted from event handlers run on
     * the UI thread.
     */
    private val handler = Handler()
    /**
     * Song chosen through onMusicSelected, held until onResume plays it; while set, NextSongEvent
     * is ignored.
     */
    private var pendingMusic: Music? = null


    /**
     * Created in initViews and shut down in onDestroy; being single-threaded, each runs its tasks
     * one at a time in submission order.
     */
    private var playExecutor: ExecutorService? = null
    private var serviceExecutor: ExecutorService? = null


    /**
     * Written from executor and event threads, hence volatile; playAt clears both before a new row
     * starts.
     */
    @Volatile
    private var lrcReady: Boolean = false
    @Volatile
    private var mediaReady: Boolean = false

    /**
     * Set when media is prepared before the lyric event arrives; the later LrcReadyEvent then
     * issues the deferred "lrc" refresh and clears it.
     */
    private var needsLrcRefresh: Boolean = false
    private var userId = ""

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun initViews() {
        // Guarded because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }


        // A blank user id makes loadMore page the session user's own collection instead of another
        // user's.
        userId = intent.getStringExtra(Constants.Keys.userIdKey())
        listId = intent.getIntExtra(Constants.Keys.listIdKey(), 0)
        currentIndex = intent.getIntExtra(Constants.Keys.indexKey(), 0)
        musics = intent.getSerializableExtra(Constants.Keys.musicsKey()) as MusicList
        songs = musics?.songs
        ActivityUtils.setBackground(this@CollectSongActivity, R.mipmap.bg_default)


        playbackHelper = PlaybackManager(this, PlaySource.COLLECT)

        adapter = SongAdapter(playbackHelper!!, handler, this)

        val screenWidth = ScreenUtils.getWidth(this)
        val screenHeight = ScreenUtils.getHeight(this)
        // Preloads covers at full screen size, the same size PreloadProvider requests, so
        // preloaded images and later loads share a cache entry.
        val sizeProvider = FixedPreloadSizeProvider<String>(screenWidth, screenHeight)

        val preloadProvider = PreloadProvider()

        // Preloads cover images for up to 10 rows ahead of the scroll direction.
        val listener = RecyclerViewPreloader<String>(Glide.with(this), preloadProvider, sizeProvider, 10)

        val manager = LinearLayoutManager(this)
        recycleLayout.layoutManager = manager
        recycleLayout.addOnScrollListener(listener)
        recycleLayout.isNestedScrollingEnabled = false

        val helper = SongSwipeHelper()
        helper.setListener(this)
        // Registers this activity as the swipe listener; its onPositionSelected override moves
        // currentIndex and plays that row.
        helper.attachTo(recycleLayout)

        recycleLayout.adapter = adapter
        recycleLayout.setLoadListener(this)

        // Created before playAt runs, because playAt submits its work to these executors.
        playExecutor = Executors.newSingleThreadExecutor()
        serviceExecutor = Executors.newSingleThreadExecutor()


        // If the service is not yet connected when playAt's task runs, that task checks for null
        // and does nothing.
        playbackHelper!!.bind()

        // The initial rows come only from the intent list, which must be non-null; later pages are
        // appended by appendSongs.
        adapter!!.items.addAll(songs!!)
        adapter!!.notifyDataSetChanged()

        recycleLayout.setCurrentPosition(currentIndex)

        // Starts at the intent's index, e.g. index 3 of a 10-song list plays the fourth row.
        playAt(currentIndex)
    }

    /**
     * position must be a valid adapter index. Only a row whose lyrics are not loaded is started,
     * and the inner re-checks run on the executor thread, so a row loaded meanwhile or an unbound
     * service leaves the task without effect.
     */
    private fun playAt(position: Int) {
        mediaReady = false
        lrcReady = false


        updateHighlight(position)
        PlayModeManager.getInstance().reset()


        if (adapter!!.items[position].isLrcLoaded == false) {
            playExecutor!!.execute(object : Runnable {
                override fun run() {
                    if (playbackHelper!!.service != null) {
                        if (adapter!!.items[position].isLrcLoaded == false) {


                            adapter!!.items[position].isSelected = true
                            playbackHelper!!.service!!.playItem(adapter!!.items[position])


                            // Queued only after playItem returns, so this position's LrcReadyEvent
                            // always follows its play request.
                            serviceExecutor!!.execute(object : Runnable {
                                override fun run() {
                                    adapter!!.items[position].titleText =
                                            TextHelper.getInstance().formatText(adapter!!.items[position].name)
                                    adapter!!.items[position].artistText =
                                            TextHelper.getInstance().formatText(adapter!!.items[position].artist)
                                    // Posted from the serviceExecutor thread; the LrcReadyEvent
                                    // handler drops it if the user has since moved to another row.
                                    EventBus.getDefault().post(LrcReadyEvent(position))
                                }
                            })
                        }
                    }
                }
            })
        }
    }

    /**
     * Clears isSelected on the row and its two neighbours, and isPlaying on the neighbours only;
     * the bounds checks skip a missing neighbour, e.g. index 0 of three rows touches rows 0 and 1.
     */
    private fun updateHighlight(index: Int) {
        adapter!!.items[index].isSelected = false


        if (index - 1 >= 0) {
            adapter!!.items[index - 1].isSelected = false
            adapter!!.items[index - 1].isPlaying = false
        }
        if (index + 1 < adapter!!.items.size) {
            adapter!!.items[index + 1].isSelected = false
            adapter!!.items[index + 1].isPlaying = false
        }
    }

    override fun onPositionSelected(position: Int) {
        currentIndex = position
        playAt(position)
    }

    override fun onDataRefresh() {
        // Nothing to do here
    }

    /**
     * Runs only when not already loading, not fully loaded, and with a non-negative listId; a
     * non-blank userId pages another user's collection, else the session user's own.
     */
    override fun loadMore() {
        if (!allLoaded && listId >= 0 && !loading) {
            loading = true // 设置为加载中
            if (!userId.isBlank()) {
                loadOtherCollectSongs(userId)
            } else {
                loadCollectSongs()
            }
        }
    }

    /**
     * The request runs on a new thread and its result is delivered on the main thread, so the
     * callbacks can touch the adapter and flags without locking.
     */
    private fun loadCollectSongs() {
        val obj = TreeMap<String, Any>()
        obj[Constants.Keys.sessionUserIdKey()] = UserSession.getUserId()
        obj[Constants.Keys.listIdKey()] = listId
        ApiClient.api().create(LoginService::class.java)
                .collectSongs(obj)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onCollectSongsLoaded(it) }) {
                    onLoadFailed(it)
                }

    }


    private fun loadOtherCollectSongs(otherUserId: String) {
        val obj = TreeMap<String, Any>()
        obj[Constants.Keys.sessionUserIdKey()] = UserSession.getUserId()
        obj[Constants.Keys.listIdKey()] = listId
        // The other user's id is sent as an Int, so it must be a decimal integer string.
        obj[Constants.Keys.otherUserIdKey()] = Integer.parseInt(otherUserId)
        ApiClient.api().create(LoginService::class.java)
                .otherCollectSongs(obj)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onCollectSongsLoaded(it) }) {
                    onLoadFailed(it)
                }

    }


    /**
     * Only a code-200 response with data counts, and it must carry pageInfo; any other response
     * leaves the cursor unchanged but still clears loading so scrolling can retry. Example: with
     * cursor 5, response id 9 appends its songs and moves the cursor to 9; a later response id 9
     * sets allLoaded.
     */
    private fun onCollectSongsLoaded(response: Response<MusicList>?) {
        if (response != null && 200 == response.code && response.data != null) {
            val list = response.data!!.songs
            val id = response.data!!.pageInfo!!.listId
            // 数据不空时，更新列表视图
            if (list != null && !list.isEmpty()) {
                appendSongs(list)
            }
            if (listId != id) {
                listId = id!!
            } else {
                // 完全加载
                allLoaded = true
            }
        }
        loading = false
    }

    /**
     * Only logs and clears loading, so the next loadMore retries with the same cursor.
     */
    private fun onLoadFailed(error: Throwable) {
        error.printStackTrace()
        loading = false // 重置加载状态
    }


    private fun appendSongs(list: List<Music>?) {
        if (list != null && !list.isEmpty()) {
            adapter!!.items.addAll(list)
            // The inserted range starts at the old size, e.g. 20 rows plus 5 new ones notifies
            // positions 20 to 24.
            adapter!!.notifyItemRangeInserted(adapter!!.items.size - list.size, list.size)
        }
    }

    /**
     * 歌词准备完成通知
     *
     * @param event 歌词准备完成
     */
    @Subscribe
    fun onEvent(event: LrcReadyEvent) {
        // A late event for a row other than the one now playing is ignored.
        if (event.position != currentIndex) return
        Log.d("MainFragment", "Lrc prepared")
        lrcReady = true
        // The refresh runs only if media was prepared before this event (needsLrcRefresh); it is
        // posted because this event arrives on the serviceExecutor thread.
        if (playbackHelper!!.isReady()) {
            handler.post({
                if (needsLrcRefresh) {
                    adapter!!.notifyItemChanged(event.position, "lrc")
                    needsLrcRefresh = false
                }
            })
        }
    }

    @Subscribe
    fun onEvent(event: MediaPreparedEvent) {
        // Only media prepared for the COLLECT source concerns this screen; if lyrics are already
        // ready the current row is refreshed now, otherwise needsLrcRefresh defers that to
        // LrcReadyEvent.
        if (event.source == PlaySource.COLLECT) {
            Log.d("MainFragment", "Media player prepared")
            mediaReady = true
            if (lrcReady) {
                if (playbackHelper!!.isReady()) {
                    handler.post({
                        val index = currentIndex + 1
                        if (index <= adapter!!.items.size) {
                            adapter!!.notifyItemChanged(currentIndex, "lrc")
                        }
                    })
                }
            } else {
                needsLrcRefresh = true
            }
        }
    }

    /**
     * 切歌通知处理
     *
     * @param event 切歌事件
     */
    @Subscribe
    fun onEvent(event: SongPlayEvent) {
        // A false flag marks the current row playing and a true flag marks it paused; single mode
        // refreshes just that row, other modes rebind every row.
        val index = currentIndex + 1
        if (index <= adapter!!.items.size) {
            adapter!!.items[currentIndex].isPlaying = !event.flag
            adapter!!.items[currentIndex].isPrepared = true

            adapter!!.showProgress = true
            if (PlayModeManager.isSingleMode()) {
                adapter?.notifyItemChanged(currentIndex, "all")

            } else {

                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * 播放当前碎片播放列表
     *
     * @param event 播放列表
     */
    @Subscribe
    fun onEvent(event: PlaySourceEvent) {
        // Restarts the current row whenever a PlaySourceEvent names the COLLECT source.
        if (event.source == PlaySource.COLLECT) {
            playAt(currentIndex)
        }
    }

    @Subscribe
    fun onEvent(event: NextSongEvent) {
        // Ignored while a selection waits in pendingMusic; with the permission the current row is
        // replayed, without it playback advances exactly as SkipNextEvent does.
        if (event.source == PlaySource.COLLECT && pendingMusic == null) {
            if (PermissionUtils.hasPermission(this, Constants.Keys.permissionKey())) {
                playAt(currentIndex)
            } else {
                if (currentIndex == adapter!!.items.size - 1) {
                    currentIndex = 0
                    recycleLayout.setCurrentPosition(currentIndex)
                    playAt(currentIndex)
                } else {
                    currentIndex++
                    recycleLayout.smoothScrollToPosition(currentIndex)
                }
            }
        }
    }

    @Subscribe
    fun onEvent(event: SkipNextEvent) {
        if (event.source == PlaySource.COLLECT) {
            // From the last row (e.g. index 9 of 10) it jumps to row 0 and calls playAt; otherwise
            // it only increments and smooth-scrolls, without calling playAt here.
            if (currentIndex == adapter!!.items.size - 1) {
                currentIndex = 0
                recycleLayout.setCurrentPosition(currentIndex)
                playAt(currentIndex)
            } else {
                currentIndex++
                recycleLayout.smoothScrollToPosition(currentIndex)
            }
        }
    }

    @Subscribe
    fun onEvent(event: SkipPrevEvent) {
        if (event.source == PlaySource.COLLECT) {
            // From row 0 it wraps to the last row, e.g. index 9 of 10 rows, and plays it;
            // otherwise it only decrements and smooth-scrolls, without calling playAt here.
            if (currentIndex == 0) {
                currentIndex = adapter!!.items.size - 1
                recycleLayout.setCurrentPosition(currentIndex)
                playAt(currentIndex)
            } else {
                currentIndex--
                recycleLayout.smoothScrollToPosition(currentIndex)
            }
        }
    }

    override fun onStateChanged(ready: Boolean) {

    }


    /**
     * @param music 歌曲
     */
    override fun onMusicSelected(music: Music) {
        // Only records the choice; playPendingMusic plays it when the screen resumes.
        pendingMusic = music
    }

    /**
     * Finds the song with indexOf, so it matches by equals; the old row's isPlaying is cleared
     * before currentIndex moves, and the song's non-null play mode is applied after playAt has
     * queued the start.
     */
    fun playPendingMusic() {
        if (pendingMusic != null) {
            // pendingMusic is cleared afterwards, so a selection is played at most once. One not
            // in the list is dropped.
            val index = adapter?.items?.indexOf(pendingMusic)
            if (index != null && index >= 0) {
                adapter!!.items[currentIndex].isPlaying = false
                currentIndex = index
                playAt(index)
                playbackHelper?.service?.setPlayMode(pendingMusic!!.playMode!!)
                adapter?.notifyItemChanged(index)
            }
            pendingMusic = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Makes COLLECT the service's playlist again each time the screen returns, before any
        // pending selection is played.
        playbackHelper?.service?.setPlaylist(PlaySource.COLLECT)

        if (pendingMusic != null) {
            playPendingMusic()
        }
        // 刷新列表
        adapter?.notifyItemChanged(currentIndex, "lrc")
    }

    override fun onPause() {
        super.onPause()
        // Play mode is also reset in onDestroy and at each playAt.
        PlayModeManager.getInstance().reset()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds first, then shuts the executors down, which lets queued tasks finish but accepts
        // no new ones, then unregisters from EventBus.
        playbackHelper!!.unbind()

        playExecutor!!.shutdown()
        serviceExecutor!!.shutdown()

        PlayModeManager.getInstance().reset()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Gives the preloader each row's cover URL, none for a null or empty one, and builds the same
     * full-screen request the size provider assumes.
     */
    private inner class PreloadProvider : ListPreloader.PreloadModelProvider<String> {
        override fun getPreloadItems(position: Int): List<String> {
            val url = adapter!!.items[position].coverUrl
            return if (TextUtils.isEmpty(url)) {
                Collections.emptyList()
            } else {
                Collections.singletonList(url!!)
            }
        }

        override fun getPreloadRequestBuilder(url: String): RequestBuilder<Drawable> {
            return GlideApp.with(this@CollectSongActivity).load(url).override(
                    ScreenUtils.getWidth(this@CollectSongActivity),
                    ScreenUtils.getHeight(this@CollectSongActivity))
        }
    }

    override fun onBackPressed() {
        // Returns the final list cursor and the initial intent song list to the caller as the
        // result.
        val i = Intent()
        i.putExtra(Constants.Keys.listIdKey(), listId)
        i.putExtra(Constants.Keys.musicsKey(), songs as Serializable)
        setResult(RESULT_OK, i)
        super.onBackPressed()
    }


    companion object {
        /**
         * Launches for a result, so the caller receives the extras set in onBackPressed; a blank
         * otherUserId shows the session user's own collection.
         */
        fun start(activity: BaseActivity, otherUserId: String, listId: Int, currentIndex: Int, musics: MusicList?) {
            val intent = Intent(activity, CollectSongActivity::class.java)
            intent.putExtra(Constants.Keys.userIdKey(), otherUserId)
            intent.putExtra(Constants.Keys.listIdKey(), listId)
            intent.putExtra(Constants.Keys.indexKey(), currentIndex)
            intent.putExtra(Constants.Keys.musicsKey(), musics as Serializable?)
            activity.startActivityForResult(intent, 1006)
        }
    }
}
