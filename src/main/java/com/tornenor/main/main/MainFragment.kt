/*
 * Shows a paged list of songs fetched from a server, one per page in a recycler view, and drives a
 * shared playback service as the user pages through them. initData wires the adapter, the pager
 * helper and a background handler thread, then calls loadMusicList, whose response replaces or
 * extends mainAdapter.musicList, publishes it to AppHelper and starts the first item through
 * playAt. playAt queues service and lyric work on the playback thread and ends by posting a
 * PlayTarget event; the PlayTarget handler moves back to the main thread and binds the visible
 * view holder as the service's listener. EventBus events from other screens move currentIndex
 * forward, backward or around the ends, so currentIndex, page, loadingMore and needRefresh are
 * shared across every path and must stay within the list's bounds. A once-per-instance
 * recommendation banner is fetched on resume for logged-in users and gated by stored preferences.
 */
package com.tornenor.main.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import cn.pedant.SweetAlert.SweetProgressDialog
import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseFragment
import com.tornenor.main.common.views.BaseRecyclerView
import com.tornenor.main.main.views.RecommendView
import com.tornenor.main.player.PlayerActivity
import kotlinx.android.synthetic.main.fragment_main.*
import rx.schedulers.Schedulers
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import unnamed.AppHelper
import unnamed.SongCardListener
import unnamed.ListPagerHelper
import unnamed.DialogUtils
import org.greenrobot.eventbus.EventBus
import unnamed.LyricUrlResolver
import unnamed.MediaCache
import unnamed.MusicAdapter
import unnamed.MusicItem
import unnamed.MusicItemViewHolder
import unnamed.MusicLikeEvent
import unnamed.MusicResponse
import unnamed.MusicStoppedEvent
import unnamed.NetworkStateEvent
import unnamed.PlayPageTypeCarrier
import unnamed.PlayPageTypeHolder
import unnamed.PlayPageTypeWrapper
import unnamed.PlaybackListener
import unnamed.PlaybackServiceBinder
import unnamed.PlaySource
import unnamed.PlaySourceEvent
import unnamed.PlayStartEvent
import unnamed.PlayStateEvent
import unnamed.PlayTarget
import unnamed.PlayerReleaseEvent
import unnamed.PrefKeys
import unnamed.PreferenceHelper
import unnamed.ItemEventListener
import unnamed.ServiceHolder
import unnamed.SettingStore
import org.greenrobot.eventbus.Subscribe
import unnamed.SubscriptionManager
import unnamed.TypedResponse
import unnamed.UserSessionManager
import unnamed.ToastUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Acts as its own pager listener (onPageSelected), song card listener (setRefreshEnabled,
 * onErrorInfo) and refresh/load-more listener; it must be registered with EventBus in onCreate
 * before initData starts playback, because playback progress returns to it only as events.
 */
class MainFragment : BaseFragment(), ListPagerHelper.ListItemListener, SongCardListener, BaseRecyclerView.LoadListener {
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * fragment; the PlayTarget handler uses it to bring work back to the UI.
     */
    private val mainHandler: Handler = Handler()
    /**
     * Every playAt task runs on this one thread in order, so a playlist handoff always finishes
     * before the lyric task queued behind it.
     */
    private val playThread: HandlerThread = HandlerThread("musicThread")
    /**
     * Set only after checkRecommendVisibility runs, so an empty or failed recommend response
     * leaves it false and the next onResume asks again.
     */
    private var recommendLoaded: Boolean = false
    /**
     * Either the binder already kept by AppHelper or a new one stored there; most methods assume
     * it is non-null after initData and use !!.
     */
    private var playerHolder: PlaybackServiceBinder? = null
    /**
     * Exists only on first launch; the first page change hides it.
     */
    private var tipsView: ImageView? = null
    /**
     * Next page number to request: 0 for logged-in users and 1 otherwise on refresh, then replaced
     * by the server's nextPageNumber after each successful load; onLoadMore refuses while it is
     * negative.
     */
    private var page: Int = 0
    private var hasPendingNext: Boolean = false
    private var recommendList: MutableList<MusicItem> = mutableListOf()
    /**
     * True only while a load-more request is in flight; it makes the response append rather than
     * replace, and stopLoading clears it.
     */
    private var loadingMore: Boolean = false
    /**
     * Mirrors the last PlayStateEvent's isStart; while true, stopLoading posts a follow-up
     * PlayStateEvent after each load.
     */
    private var refreshPending: Boolean = false
    /**
     * Created only by the retry tap on the network error image and dismissed by stopLoading.
     */
    private var progressDialog: SweetProgressDialog? = null
    /**
     * Adapter position of the page on screen; the navigation events and updateRecyclerState index
     * the list with it.
     */
    private var currentIndex: Int = 0
    private lateinit var mainAdapter: MusicAdapter
    /**
     * The view holder at currentIndex cast to PlaybackListener, refreshed by updateRecyclerState
     * and used by onHiddenChanged.
     */
    private var playerCallback: PlaybackListener? = null
    @Volatile
    private var lrcPending: Boolean = false
    private var playerHandler: Handler? = null
    @Volatile
    private var playlistSent: Boolean = false
    private var lrcRefreshing: Boolean = false
    /**
     * False until the first successful load; until then playAt does not push the playlist, and
     * updateRecyclerState skips its song-mismatch check.
     */
    private var listLoaded: Boolean = false
    /**
     * Set by onResume after adopting the service's own playlist; it suppresses playlist pushes in
     * playAt and the mismatch check until updateRecyclerState clears it.
     */
    private var needRefresh: Boolean = false
    private var recyclerHolder: ItemEventListener? = null

    override fun getLayoutId(): Int = R.layout.fragment_main

    override fun initData() {
        // Reusing the stored binder lets this fragment and other screens share one playback
        // connection.
        val existing = AppHelper.get().getBinder()
        if (existing != null) {
            playerHolder = existing
        } else {
            playerHolder = PlaybackServiceBinder(context!!, PlaySource.MAIN)
            AppHelper.get().setBinder(playerHolder!!)
        }

        mainAdapter = MusicAdapter(playerHolder!!, mainHandler, this)
        // The item's downloaded flag serves as the paused marker: when set, playback resumes and
        // the flag clears; when the service is playing, it pauses and sets the flag.
        mainAdapter.setPauseListener(object : MusicAdapter.ItemPauseListener {
            override fun onItemPause(view: View, music: MusicItem, position: Int) {
                if (AppHelper.get().getPlayService() != null && AppHelper.get().getPlayService().currentKey == PlaySource.MAIN) {
                    if (music.downloaded) {
                        music.downloaded = false
                        playerHolder!!.service!!.play()
                        view.visibility = View.GONE
                    } else if (playerHolder!!.service!!.isPlaying) {
                        music.downloaded = true
                        playerHolder!!.service!!.pause()
                        view.visibility = View.VISIBLE
                    }
                } else {
                    view.visibility = View.GONE
                    AppHelper.get().getPlayService()?.currentKey = PlaySource.MAIN
                    AppHelper.get().setPageIndex(page)
                    AppHelper.get().setPlayList(mainAdapter.musicList)
                    playAt(position)
                }
            }
        })
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.isNestedScrollingEnabled = false
        // The helper reports page changes back through onPageSelected and starts with currentIndex
        // selected.
        val decorHelper = ListPagerHelper()
        decorHelper.setSelectedIndex(currentIndex)
        decorHelper.setItemListener(this)
        decorHelper.attachTo(recycler_view)
        recycler_view.setHasFixedSize(true)
        recycler_view.setAdapter(mainAdapter)
        refreshLayout.setLoadListener(this)
        // The thread must be started first; HandlerThread.getLooper returns null for a thread that
        // was never started, and it waits for the looper otherwise.
        playThread.start()
        playerHandler = Handler(playThread.getLooper())
        playerHolder!!.start()
        // The session result is treated as whether a user is logged in.
        val userSession = unnamed.UserSessionManager.loadSession()
        val pref = unnamed.PreferenceHelper.getBoolean(context, unnamed.PrefKeys.firstStartApp, true)
        // logged-out users past the first launch start from page 1
        if (!userSession && !pref) {
            page = 1
        }
        // The flag defaults to true and is cleared only after the first successful list load, so
        // the tips overlay returns until a load succeeds.
        if (pref) {
            tipsView = view!!.findViewById<ViewStub>(R.id.vsTipsView).inflate().findViewById(R.id.ivTipsView)
            tipsView?.visibility = View.VISIBLE
        }
        loadMusicList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus throws if the same subscriber registers twice, and onCreate can run again for a
        // retained instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun loadMusicList() {
        // TreeMap keeps the request parameters sorted by key; the token is added only when one
        // exists.
        val params = TreeMap<String, Any>()
        if (!TextUtils.isEmpty(unnamed.UserSessionManager.getToken())) {
            params[unnamed.PrefKeys.token] = unnamed.UserSessionManager.getToken()
        }
        params[unnamed.PrefKeys.page] = page
        // NetworkStateEvent(false) is posted before each request, and the error path posts
        // NetworkStateEvent(true).
        EventBus.getDefault().post(unnamed.NetworkStateEvent(false))
        val apiService = unnamed.ApiClient.createRetrofit().create(MainService::class.java)
        // The request runs on a new thread and the callbacks run on the main thread, so they can
        // touch views directly.
        apiService.musicList(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<TypedResponse<MusicResponse?>?> {
                override fun call(response: TypedResponse<MusicResponse?>?) {
                    // Only code 200 with data counts; any other response leaves the list and page
                    // unchanged and goes straight to stopLoading.
                    if (response != null && 200 == response.code && response.data != null) {
                        val newItems = response.data!!.items
                        // A refresh replaces the list and load-more appends; with 10 items and 5
                        // new ones the insert range is position 10, count 5.
                        if (!loadingMore) {
                            mainAdapter.musicList.clear()
                        }
                        mainAdapter.musicList.addAll(newItems)
                        if (!loadingMore) {
                            // Only a full replacement drops the subscriptions tracked by
                            // SubscriptionManager.
                            unnamed.SubscriptionManager.getInstance().unsubscribeAll()
                            mainAdapter.notifyDataSetChanged()
                        } else {
                            mainAdapter.notifyItemRangeInserted(mainAdapter.musicList.size - newItems.size, newItems.size)
                        }
                        if (!loadingMore) {
                            // After a replacement, playback restarts from the first item.
                            currentIndex = 0
                            playAt(currentIndex)
                        }
                        if (ivNetWorkError.visibility == View.VISIBLE) {
                            ivNetWorkError.visibility = View.GONE
                        }
                        // The !! calls throw if the response has no pagination or next page
                        // number.
                        page = response.data!!.pagination!!.nextPageNumber!!
                        unnamed.PreferenceHelper.putBoolean(context, unnamed.PrefKeys.firstStartApp, false)
                        // Other screens read the page and list from AppHelper to keep playing
                        // where this one left off.
                        AppHelper.get().setPageIndex(page)
                        AppHelper.get().setPlayList(mainAdapter.musicList)
                        listLoaded = true
                    }
                    // Runs for accepted and rejected responses alike, clearing the refresh spinner
                    // and loadingMore.
                    stopLoading()
                }
            }, object : Action1<Throwable?> {
                override fun call(t: Throwable?) {
                    EventBus.getDefault().post(unnamed.NetworkStateEvent(true))
                    // With the fragment's view gone, the synthetic lookup yields null and handling
                    // stops here.
                    if (ivNetWorkError == null) {
                        return
                    }
                    // the error image only replaces an empty first page; otherwise a toast is shown
                    if (ivNetWorkError != null && ivNetWorkError.visibility == View.GONE && page == 0 && mainAdapter.musicList.isEmpty()) {
                        ivNetWorkError.visibility = View.VISIBLE
                        // The retry tap shows a progress dialog, which stopLoading dismisses, then
                        // refreshes the list and asks for recommendations again.
                        ivNetWorkError.setOnClickListener {
                            progressDialog = if (context != null) unnamed.DialogUtils.createProgressDialog(context!!) else null
                            EventBus.getDefault().post(unnamed.NetworkStateEvent(false))
                            onRefresh()
                            loadRecommend()
                        }
                    } else {
                        unnamed.ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                    }
                    stopLoading()
                }
            })
    }

    override fun onRefresh() {
        // page is nonzero once a load has advanced it, so the first automatic load is not tracked.
        if (page != 0) {
            GrowingIO.getInstance().track("home_refresh")
        }
        // Matches the starting page chosen in initData: 0 with a session and 1 without.
        page = if (unnamed.UserSessionManager.loadSession()) 0 else 1
        AppHelper.get().getPlayService().currentKey = PlaySource.MAIN
        loadMusicList()
    }

    override fun onLoadMore() {
        // A negative page blocks further paging, and a second request is not started while one is
        // in flight.
        if (page < 0 || loadingMore) {
            return
        }
        loadingMore = true
        loadMusicList()
    }

    /**
     * Shared end step for both callbacks of loadMusicList.
     */
    private fun stopLoading() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false)
        }
        loadingMore = false
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        if (refreshPending) {
            EventBus.getDefault().post(unnamed.PlayStateEvent(false, true))
        }
    }

    override fun onPageSelected(index: Int) {
        // Only forward moves are tracked as next-song actions.
        if (index > currentIndex) {
            GrowingIO.getInstance().track("home_play_next")
        }
        currentIndex = index
        playAt(index)
        if (tipsView != null) {
            tipsView!!.visibility = View.GONE
        }
    }

    /**
     * Runs on the main thread after each PlayTarget event; the holder must implement both
     * ItemEventListener and PlaybackListener, or the casts throw.
     */
    private fun updateRecyclerState() {
        if (recycler_view != null) {
            val holder = recycler_view.findViewHolderForAdapterPosition(currentIndex)
            if (holder != null) {
                recyclerHolder = holder as ItemEventListener
                playerCallback = holder as PlaybackListener
                if (playerHolder != null && playerHolder!!.service != null) {
                    // The visible holder becomes the service's player listener, so progress goes
                    // to the page on screen.
                    playerHolder!!.service!!.setPlayerListener(recyclerHolder!!)
                }
                if (!playlistSent) {
                    playlistSent = true
                    // The service receives a new CopyOnWriteArrayList, not the adapter's own list.
                    playerHolder!!.service!!.playList(CopyOnWriteArrayList(mainAdapter.musicList), currentIndex)
                }
                // After the first handoff, the playlist is resent only when the service's current
                // song id differs from the item on screen.
                if (listLoaded && !needRefresh) {
                    val currentId = mainAdapter.musicList[currentIndex].uniId
                    val serviceSongId = AppHelper.get().getPlayService()?.getCurrentSong()?.uniId ?: ""
                    if (currentId != serviceSongId) {
                        playerHolder!!.service!!.playList(CopyOnWriteArrayList(mainAdapter.musicList), currentIndex)
                    }
                } else {
                    needRefresh = false
                }
            }
        }
    }

    /**
     * Does nothing on an empty list or an index past the end; other work happens on the playback
     * thread.
     */
    private fun playAt(index: Int) {
        if (mainAdapter.musicList.size != 0 && index < mainAdapter.musicList.size) {
            lrcPending = false
            if (AppHelper.get().getPlayService() != null) {
                AppHelper.get().getPlayService().currentKey = PlaySource.MAIN
            }
            // This also clears playing on index itself, so the check below passes whenever
            // playerHandler exists; the recheck inside the runnable skips work when an earlier
            // queued task for the same index already marked it playing.
            refreshNeighborState(index)
            // prefetch the next track
            if (index < mainAdapter.musicList.size - 1) {
                // Starts caching the following item's audio so the next page can start quickly.
                unnamed.MediaCache.fetchMusic(mainAdapter.musicList[index + 1].musicUrl)
            }
            if (!mainAdapter.musicList[index].playing && playerHandler != null) {
                // Runs on playThread, keeping service calls and lyric fetching off the UI thread.
                playerHandler!!.post(object : Runnable {
                    override fun run() {
                        if (playerHolder!!.service != null && !mainAdapter.musicList[index].playing) {
                            mainAdapter.musicList[index].playing = true
                            // Before the first load, or while needRefresh is set, the service
                            // keeps its current playlist.
                            if (listLoaded && !needRefresh) {
                                playerHolder!!.service!!.playList(CopyOnWriteArrayList(mainAdapter.musicList), index)
                            }
                            if (playerHandler != null) {
                                // Lyrics are queued as a second task so the playlist handoff is
                                // not delayed by the two resolves.
                                playerHandler!!.post(object : Runnable {
                                    override fun run() {
                                        mainAdapter.musicList[index].lyricLines = unnamed.LyricUrlResolver.getInstance().resolve(mainAdapter.musicList[index].lyricsUrl)
                                        mainAdapter.musicList[index].tranLrcList = unnamed.LyricUrlResolver.getInstance().resolve(mainAdapter.musicList[index].translationUrl)
                                        // Handled by the PlayTarget subscriber below, which
                                        // refreshes the item and binds its holder.
                                        EventBus.getDefault().post(unnamed.PlayTarget(index, PlaySource.MAIN))
                                    }
                                })
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Clears playing on index and both neighbours but downloaded only on the neighbours, so the
     * current item keeps its paused marker; for index 0 only items 0 and 1 change.
     */
    private fun refreshNeighborState(index: Int) {
        if (index >= 0 && index < mainAdapter.musicList.size) {
            mainAdapter.musicList[index].playing = false
        }
        if (index - 1 >= 0 && index - 1 < mainAdapter.musicList.size) {
            mainAdapter.musicList[index - 1].playing = false
            mainAdapter.musicList[index - 1].downloaded = false
        }
        if (index + 1 < mainAdapter.musicList.size && index + 1 >= 0) {
            mainAdapter.musicList[index + 1].playing = false
            mainAdapter.musicList[index + 1].downloaded = false
        }
    }

    /**
     * A start event scrolls to the top and refreshes; page is set to 0 here, but onRefresh then
     * picks 0 or 1 from the session.
     */
    @Subscribe
    fun onEvent(event: unnamed.PlayStateEvent) {
        refreshPending = event.isStart
        if (event.isStart) {
            currentIndex = 0
            page = 0
            recycler_view.scrollToPosition(currentIndex)
            onRefresh()
        }
    }

    /**
     * Subscribers without a thread mode run on the posting thread, which for playAt's event is
     * playThread, so the UI work is posted to mainHandler.
     */
    @Subscribe
    fun onEvent(target: unnamed.PlayTarget) {
        if (target.playPageType == PlaySource.MAIN || target.playPageType == PlaySource.MAIN_PLAYER) {
            lrcPending = true
            mainHandler.post(Runnable {
                lrcRefreshing = false
                // The "lrc" payload lets the adapter rebind just the lyrics rather than the whole
                // item.
                mainAdapter.notifyItemChanged(target.position, "lrc")
                updateRecyclerState()
            })
        }
    }

    @Subscribe
    fun onEvent(event: unnamed.PlaySourceEvent) {
        if (event.playSource != PlaySource.MAIN) {
        }
    }

    @Subscribe
    fun onEvent(holder: unnamed.ServiceHolder) {
        if (holder.getService() == PlaySource.MAIN && (currentIndex + 1) <= mainAdapter.musicList.size) {
            hasPendingNext = true
        }
    }

    @Subscribe
    fun onEvent(event: unnamed.PlayStartEvent) {
    }

    /**
     * Moves to the next track: the repeat flag replays the current one, and the last item wraps to
     * 0; with 5 items, index 4 becomes 0.
     */
    @Subscribe
    fun onEvent(holder: unnamed.PlayPageTypeHolder) {
        if (holder.playPageType == PlaySource.MAIN || holder.playPageType == PlaySource.MAIN_PLAYER) {
            if (unnamed.PrefKeys.repeatCurrentSong) {
                playAt(currentIndex)
            } else if (currentIndex == (mainAdapter.musicList.size - 1)) {
                currentIndex = 0
                recycler_view.scrollToPosition(currentIndex)
                playAt(currentIndex)
            } else {
                // This branch only scrolls and has no playAt call of its own, unlike the wrap
                // branch.
                currentIndex++
                recycler_view.smoothScrollToPosition(currentIndex)
            }
        }
    }

    /**
     * Same as the handler above but without the repeat-current-song check.
     */
    @Subscribe
    fun onEvent(carrier: unnamed.PlayPageTypeCarrier) {
        if (carrier.playPageType == PlaySource.MAIN || carrier.playPageType == PlaySource.MAIN_PLAYER) {
            if (currentIndex == (mainAdapter.musicList.size - 1)) {
                currentIndex = 0
                recycler_view.scrollToPosition(currentIndex)
                playAt(currentIndex)
            } else {
                currentIndex++
                recycler_view.smoothScrollToPosition(currentIndex)
            }
        }
    }

    /**
     * Moves to the previous track, wrapping from the first item to the last; with 5 items, index 0
     * becomes 4 and is played directly.
     */
    @Subscribe
    fun onEvent(wrapper: unnamed.PlayPageTypeWrapper) {
        if (wrapper.playPageType == PlaySource.MAIN || wrapper.playPageType == PlaySource.MAIN_PLAYER) {
            if (currentIndex == 0) {
                currentIndex = mainAdapter.musicList.size - 1
                recycler_view.scrollToPosition(currentIndex)
                playAt(currentIndex)
            } else {
                currentIndex--
                recycler_view.smoothScrollToPosition(currentIndex)
            }
        }
    }

    /**
     * The binder is stopped only when it has a connected service.
     */
    @Subscribe
    fun onEvent(releaseEvent: unnamed.PlayerReleaseEvent) {
        if (playerHolder != null && playerHolder!!.service != null) {
            playerHolder!!.stop()
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, but returns at once after the banner has been checked or when
        // logged out.
        loadRecommend()
        // take over the service's playlist when it moved on while this page was away
        if (recycler_view != null && AppHelper.get().getPlayService() != null && (AppHelper.get().getPlayService().currentKey == PlaySource.MAIN || AppHelper.get().getPlayService().currentKey == PlaySource.MAIN_PLAYER) && !mainAdapter.musicList.isEmpty()) {
            val currentId = mainAdapter.musicList[currentIndex].uniId
            val serviceSongId = AppHelper.get().getPlayService().getCurrentSong()?.uniId ?: ""
            if (currentId != serviceSongId) {
                // Set before the swap so the next playAt does not push this fragment's stale list
                // back to the service.
                needRefresh = true
                mainAdapter.musicList.clear()
                mainAdapter.musicList.addAll(AppHelper.get().getPlayService().getPlaylist())
                mainAdapter.notifyDataSetChanged()
                // The service's play index replaces currentIndex, so the list scrolls to the song
                // that is actually playing.
                currentIndex = AppHelper.get().getPlayService().getPlayIndex()
                recycler_view.smoothScrollToPosition(currentIndex)
            }
        }
    }

    override fun setRefreshEnabled(enabled: Boolean) {
        refreshLayout.setEnabled(enabled)
    }

    override fun onErrorInfo(code: Int, position: Int, text: String?) {
    }

    /**
     * Replays the current index and rebinds its item in full.
     */
    fun refreshCurrentItem() {
        playAt(currentIndex)
        mainAdapter.notifyItemChanged(currentIndex)
    }

    private fun loadRecommend() {
        // Recommendations are requested only for logged-in users and only until one non-empty
        // response arrives.
        if (!unnamed.UserSessionManager.loadSession()) {
            return
        }
        if (recommendLoaded) {
            return
        }
        val params = TreeMap<String, String>()
        val token = unnamed.UserSessionManager.getToken()
        if (!token.isBlank()) {
            params[unnamed.PrefKeys.token] = token
        }
        val apiService = unnamed.ApiClient.createRetrofit().create(MainService::class.java)
        apiService.getRecommend(params).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<TypedResponse<unnamed.MusicResponse?>?> {
            override fun call(response: TypedResponse<unnamed.MusicResponse?>?) {
                // response and data are asserted non-null; request errors go to ThrowableLogger.
                if (response!!.code == 200) {
                    val items = response.data!!.items
                    if (!items.isEmpty()) {
                        recommendList = items.toMutableList()
                        checkRecommendVisibility()
                    }
                }
            }
        }, ThrowableLogger.instance)
    }

    /**
     * Shown type defaults to 0; a blank stored timestamp means the banner was never dismissed.
     */
    private fun checkRecommendVisibility() {
        val shown = unnamed.PreferenceHelper.getInt(context, unnamed.PrefKeys.recommendShownTypeKey, 0)
        val timestamp = unnamed.PreferenceHelper.getStringOrDefault(context, unnamed.PrefKeys.recommendTodayTimestampKey, "")
        val reg = unnamed.UserSessionManager.getUserInfo()?.reg ?: 0
        if (timestamp.isBlank()) {
            // Users whose reg value is 1 are marked as dismissed for today without seeing the
            // banner.
            if (reg == 1) {
                unnamed.PreferenceHelper.putInt(context, unnamed.PrefKeys.recommendShownTypeKey, 2)
                unnamed.PreferenceHelper.putString(context, unnamed.PrefKeys.recommendTodayTimestampKey, Date().time.toString())
            } else {
                showRecommendView()
            }
        } else {
            // Within the same shifted day, the banner appears only while the stored type is still
            // 0; on a new day it appears again.
            if (isSameDayShifted(timestamp)) {
                when (shown) {
                    0L -> showRecommendView()
                    else -> {
                    }
                }
            } else {
                showRecommendView()
            }
        }
        recommendLoaded = true
    }

    private fun showRecommendView() {
        // ViewStub.inflate works only once, and recommendLoaded keeps later calls from reaching it
        // again.
        val recommend = view!!.findViewById<ViewStub>(R.id.vsRecommend).inflate().findViewById<RecommendView>(R.id.recommend)
        recommend.visibility = View.VISIBLE
        recommend.setMusicCover(recommendList)
        recommend.setListener(object : RecommendView.RecommendListener {
            override fun onCloseClicked() {
                recommend.visibility = View.GONE
                recommend.stopAutoScroll()
                // Recording type 2 with the current time hides the banner for the rest of the
                // shifted day.
                unnamed.PreferenceHelper.putInt(context, unnamed.PrefKeys.recommendShownTypeKey, 2)
                unnamed.PreferenceHelper.putString(context, unnamed.PrefKeys.recommendTodayTimestampKey, Date().time.toString())
            }

            // Hands the recommend list to the player as a RECOMMEND source starting at item 0,
            // then closes the banner, which also records the dismissal.
            override fun onListenClicked() {
                val context = this@MainFragment.context
                if (context != null) {
                    val intent = Intent(context, PlayerActivity::class.java)
                    AppHelper.get().setPlayList(recommendList)
                    intent.putExtra("musicClickPosition", 0)
                    intent.putExtra("playPageType", PlaySource.RECOMMEND.toString())
                    context.startActivity(intent)
                }
                onCloseClicked()
            }
        })
    }

    /**
     * When the page is shown again, the bound holder is told whether another source owns playback;
     * the !! throws if MAIN owns the service but it has no current song.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && playerCallback != null) {
            if (AppHelper.get().getPlayService().currentKey != PlaySource.MAIN) {
                playerCallback!!.onPlayStateChanged(true, "")
            } else {
                playerCallback!!.onPlayStateChanged(false, AppHelper.get().getPlayService().getCurrentSong()?.uniId!!)
            }
        }
    }

    fun getPlayerCallback(): PlaybackListener? {
        return playerCallback
    }

    // compares calendar days with the day boundary moved to the configured hour (6 by default)
    private fun isSameDayShifted(timestamp: String): Boolean {
        val setting = unnamed.SettingStore.getSetting()
        // Example with the default of 6 hours: a timestamp at 23:00 and a check at 05:00 the next
        // morning both shift into the same day, so they match.
        val shiftedTime = (setting?.recommendStartTime?.toInt() ?: 6) * 60 * 60 * 1000
        // The format uses the default locale and time zone; timestamp.toLong throws on a
        // non-numeric value.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val now = Date().time - shiftedTime
        val target = timestamp.toLong() - shiftedTime
        return sdf.format(now) == sdf.format(target)
    }

    @Subscribe
    fun onEvent(event: unnamed.MusicLikeEvent) {
        // Only the recommended list is updated; likeType 0 lowers the count and any other value
        // raises it. An item that already has the like, such as the one liked on its own page,
        // is not counted twice.
        for (item in recommendList) {
            // The loop does not stop at the first match, so every entry with that id is updated.
            if (item.uniId == event.musicId && item.isLike != event.likeType) {
                item.isLike = event.likeType
                if (event.likeType == 0) {
                    item.collectCount--
                } else {
                    item.collectCount++
                }
            }
        }
    }

    /**
     * Shows the stop icon on the holder at currentIndex and pauses playback; nothing happens if
     * that holder is not laid out.
     */
    @Subscribe
    fun onEvent(event: unnamed.MusicStoppedEvent) {
        val holder = recycler_view.findViewHolderForAdapterPosition(currentIndex)
        if (holder != null) {
            val itemView = (holder as MusicItemViewHolder).itemView
            val stopIcon = itemView.findViewById<ImageView>(R.id.ivMusicStopped)
            stopIcon.visibility = View.VISIBLE
            playerHolder!!.service!!.pause()
        }
    }

    /**
     * Error callback for the recommend request that only prints the stack trace; one shared
     * instance is reused, and logError throws on a null throwable.
     */
    class ThrowableLogger : Action1<Throwable?> {
        override fun call(throwable: Throwable?) {
            logError(throwable)
        }

        fun logError(throwable: Throwable?) {
            throwable!!.printStackTrace()
        }

        companion object {
            val instance: ThrowableLogger = ThrowableLogger()
        }
    }
}
