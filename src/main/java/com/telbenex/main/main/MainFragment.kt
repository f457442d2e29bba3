/*
 * Shows a paged song list in a RecyclerView and plays the selected row through a PlaybackManager
 * service. initViews has to run first: it registers on EventBus, builds the adapter, image
 * preloader and swipe helper, creates two single-thread executors, binds the player and requests
 * page zero. Each loadMusicList result either replaces or extends adapter.list, and a replacing
 * load restarts playback at row 0. position is the shared index of the current row: the EventBus
 * handlers move it on skip and completion, and use lrcReady and scrollPending so the row refreshes
 * with the "lrc" payload once both the lyrics and the player are ready.
 */
package com.telbenex.main.main

import android.graphics.drawable.Drawable
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView

import cn.pedant.SweetAlert.SweetProgressDialog

import com.tornenor.main.R
import com.telbenex.main.common.fragments.BaseFragment
import com.telbenex.main.common.views.BaseRecyclerView
import com.telbenex.main.common.views.BaseRefreshLayout

import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import rx.schedulers.Schedulers

import unnamed.ApiClient
import unnamed.ActivityUtils
import unnamed.BitmapUtils
import unnamed.Constants
import unnamed.GlideApp
import unnamed.LrcReadyEvent
import unnamed.MediaPreparedEvent
import unnamed.Music
import unnamed.NextReadyEvent
import unnamed.NextSongEvent
import unnamed.PermissionUtils
import unnamed.PlayModeManager
import unnamed.PlaybackCallback
import unnamed.PlaybackManager
import unnamed.PlaySource
import unnamed.ScreenUtils
import unnamed.SkipNextEvent
import unnamed.SkipPrevEvent
import unnamed.SongAdapter
import unnamed.SongPlayEvent
import unnamed.SongSwipeHelper
import unnamed.TextHelper
import unnamed.ToastUtils
import unnamed.ProgressDialogHelper
import unnamed.LoadingEvent
import unnamed.UserSession
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rx.android.schedulers.AndroidSchedulers
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider

class MainFragment : BaseFragment(), SongSwipeHelper.OnSwipeListener, PlaybackCallback,
    BaseRecyclerView.LoadListener {

    private lateinit var playerHelper: PlaybackManager
    private lateinit var adapter: SongAdapter
    /**
     * Sent as the page argument, then overwritten by data.pageInfo.page from each successful
     * response; onRefresh resets it to 0, and onLoadMore refuses to run while it is negative.
     */
    private var page = 0
    /**
     * True while an appending request is in flight; it makes loadMusicList append rather than
     * replace, blocks a second onLoadMore, and is cleared by stopLoading.
     */
    private var loadingMore = false
    /**
     * Set by NextReadyEvent and consumed in onResume, which then restarts the current row.
     */
    private var pendingNext: Boolean = false
    /**
     * Set by onMusicSelected and applied in applyPendingMusic; while it is non-null, NextSongEvent
     * is ignored.
     */
    private var pendingMusic: Music? = null

    // Background thread
    private lateinit var executor: ExecutorService
    /**
     * executor runs playItem calls one at a time; dataExecutor then normalizes text and posts
     * LrcReadyEvent, so that work does not hold up the next playItem.
     */
    private lateinit var dataExecutor: ExecutorService

    // Events
    private var position = 0
    /**
     * position is the current row index read by every handler below; lrcReady is volatile because
     * LrcReadyEvent is posted from the dataExecutor thread, and EventBus's default mode runs the
     * handler on the posting thread.
     */
    @Volatile
    private var lrcReady = false
    /**
     * Cleared by play and set by MediaPreparedEvent.
     */
    @Volatile
    private var playerReady = false
    // Set when the player is ready before the lyrics, so the lyrics refresh once they arrive
    private var scrollPending = false


    /**
     * Created only by the network-error retry click and dismissed in stopLoading.
     */
    private var progressDialog: SweetProgressDialog? = null

    override val layoutId = R.layout.fragment_main

    private val logTag = MainFragment::class.java.simpleName

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment; the handlers below
     * post adapter notifications through it instead of touching the adapter on the event's thread.
     */
    private val mainHandler = Handler()

    override fun initViews() {
        // The same isRegistered check guards removal in onDestroy, so running initViews again does
        // not repeat the register call.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        ActivityUtils.setBackground(this, R.mipmap.bg_default)

        // Throws if the fragment is not attached to a context.
        val context = this.context!!

        playerHelper = PlaybackManager(context, PlaySource.MAIN)

        adapter = SongAdapter(playerHelper, mainHandler, this)

        // Fetches images for up to 10 rows ahead at full-screen size, the same size
        // PreloadProvider requests.
        val listPreloader = RecyclerViewPreloader(
            Glide.with(this),
            PreloadProvider(),
            FixedPreloadSizeProvider(ScreenUtils.getWidth(context), ScreenUtils.getHeight(context)),
            10
        )
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).run {
            this.layoutManager = layoutManager
            addOnScrollListener(listPreloader)
            isNestedScrollingEnabled = false
        }
        SongSwipeHelper().apply {
            setListener(this@MainFragment)
            attach(requireView().findViewById<BaseRecyclerView>(R.id.recycler_view))
        }
        requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).adapter = adapter

        requireView().findViewById<BaseRefreshLayout>(R.id.refreshLayout).loadListener = this

        // Threads
        executor = Executors.newSingleThreadExecutor()
        dataExecutor = Executors.newSingleThreadExecutor()

        // If the service is not yet connected when play runs, the queued task sees a null service
        // and does nothing, so the row stays unloaded until a later play call.
        playerHelper.bind()
        loadMusicList()
    }


    private fun loadMusicList() {
        // Parameters are kept sorted by key; the token is added only when the session holds a
        // non-empty one.
        val args = TreeMap<String, Any>()
        if (!TextUtils.isEmpty(UserSession.getToken())) {
            args[Constants.Keys.userTokenKey()] = UserSession.getToken()
        }
        args[Constants.Keys.pageKey()] = page

        EventBus.getDefault().post(LoadingEvent(false))

        // The request runs on a new thread and its result arrives on the main thread, so the
        // adapter and views are changed there.
        ApiClient.getInstance().create(MainService::class.java).musicList(args)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response != null && 200 == response.code) {

                    if (response.data != null) {
                        val data = response.data
                        data.list?.let {
                            Log.e("MainFragment", " size ${it.size}")
                            // A fresh load clears the list, while an append keeps it; for example,
                            // 20 rows plus 10 appended gives notifyItemRangeInserted(20, 10).
                            if (!loadingMore) adapter.list.clear()
                            adapter.list.addAll(it)
                            if (!this.loadingMore) {
                                adapter.notifyDataSetChanged()
                            } else {
                                adapter.notifyItemRangeInserted(adapter.list.size - it.size, it.size)
                            }
                            // Only a replacing load restarts playback, always from row 0.
                            if (!loadingMore) {
                                position = 0
                                play(position)
                            }
                            if (requireView().findViewById<ImageView>(R.id.ivNetWorkError).visibility == View.VISIBLE) {
                                requireView().findViewById<ImageView>(R.id.ivNetWorkError).visibility = View.GONE
                            }
                        }
                        // The server's page value becomes the next request's page; stopLoading
                        // runs whatever the response code is.
                        data.pageInfo!!.page!!.let {
                            this.page = it
                        }
                    }
                }

                stopLoading()
            }, {
                EventBus.getDefault().post(LoadingEvent(true))
                // If the view is already gone, nothing in this branch runs, not even stopLoading.
                view?.findViewById<ImageView>(R.id.ivNetWorkError)?.let {
                    // The error image and retry click appear only when the image is hidden, page
                    // is 0 and the list is empty; in every other case a toast is shown.
                    if (it.visibility == View.GONE && this.page == 0) {
                        if (adapter.list.isEmpty()) {
                            requireView().findViewById<ImageView>(R.id.ivNetWorkError).visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.ivNetWorkError)
                                    .setOnClickListener {
                                        progressDialog = context?.let { ProgressDialogHelper.create(it) }
                                        EventBus.getDefault().post(LoadingEvent(false))
                                        onRefresh()
                                    }
                            stopLoading()
                            // Returning here skips the toast and the second stopLoading.
                            return@subscribe
                        }
                    }
                    context?.let { ToastUtils.show(it, "获取音乐列表失败，请检查网络") }
                    stopLoading()
                }
            })
    }

    override fun onRefresh() {
        this.page = 0
        loadMusicList()
    }

    override fun onLoadMore() {
        // A negative page from the server ends paging, and a request already in flight blocks
        // another.
        if (this.page < 0 || this.loadingMore) return
        this.loadingMore = true
        loadMusicList()
    }

    /**
     * Uses view?. so it leaves the layout alone once the view is destroyed, but it still clears
     * loadingMore and the dialog.
     */
    private fun stopLoading() {
        view?.findViewById<BaseRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
        this.loadingMore = false
        progressDialog?.dismiss()
    }

    override fun onItemSelected(index: Int) {
        position = index
        play(index)
    }

    /**
     * index must be a valid row, since adapter.list[index] is read directly. play resets the ready
     * flags and the neighbour rows, preloads the next row's bitmap, then queues playItem on
     * executor; after playItem, dataExecutor normalizes the title and artist and posts
     * LrcReadyEvent.
     */
    private fun play(index: Int) {
        lrcReady = false
        playerReady = false

        clearNeighborStates(index)

        PlayModeManager.getInstance().reset()

        // Only when a next row exists; with 5 rows and index 4, nothing is preloaded.
        if (index < adapter.list.size - 1) {
            BitmapUtils.preload(adapter.list[index + 1].id)
        }
        Log.d("MainFragment", "Music position: $index")
        if (!adapter.list[index].isLoaded)
            executor.execute {
                // Rechecked inside the task because an earlier queued task for the same row may
                // already have set isLoaded; the flag is set before playItem so a later queued
                // task skips that row.
                if (playerHelper.service != null && !adapter.list[index].isLoaded) {
                    adapter.list[index].isLoaded = true
                    val service = playerHelper.service!!
                    service.playItem(adapter.list[index])
                    dataExecutor.execute {
                        adapter.list[index].title = TextHelper.getInstance().normalize(adapter.list[index].title)
                        adapter.list[index].artist = TextHelper.getInstance().normalize(adapter.list[index].artist)
                        EventBus.getDefault().post(LrcReadyEvent(index, PlaySource.MAIN))
                    }
                }
            }
    }


    /**
     * Clears isLoaded on the row and both neighbours, but isHighlighted only on the neighbours;
     * for index 0, only rows 0 and 1 are touched.
     */
    private fun clearNeighborStates(index: Int) {
        adapter.list[index].isLoaded = false
        if (index - 1 >= 0) {
            adapter.list[index - 1].isLoaded = false
            adapter.list[index - 1].isHighlighted = false
        }
        if (index + 1 < adapter.list.size) {
            adapter.list[index + 1].isLoaded = false
            adapter.list[index + 1].isHighlighted = false
        }
    }

    @Subscribe
    fun onEvent(event: LrcReadyEvent) {
        // A late event for a row other than the one now playing is ignored.
        if (event.playSource != PlaySource.MAIN || event.position != position) return
        Log.d("MainFragment", "Lrc prepared")

        // If the player was prepared first, scrollPending is set and the row is refreshed here;
        // otherwise MediaPreparedEvent does the refresh, since lrcReady is now true.
        lrcReady = true
        if (playerHelper.isBound()) {
            mainHandler.post {
                if (scrollPending) {
                    adapter.notifyItemChanged(event.position, "lrc")
                    scrollPending = false
                }
            }
        }
    }

    @Subscribe
    fun onEvent(event: MediaPreparedEvent) {
        if (event.playSource != PlaySource.MAIN) return
        Log.d("MainFragment", "Media player prepared")

        playerReady = true

        if (lrcReady) {
            if (playerHelper.isBound()) {
                mainHandler.post {
                    // position + 1 <= size is the same as position < size.
                    if (position + 1 <= adapter.list.size) {
                        adapter.notifyItemChanged(position, "lrc")
                    }
                }
            }
        } else {
            scrollPending = true
        }
    }

    @Subscribe
    fun onEvent(event: NextReadyEvent) {
        if (event.playSource != PlaySource.MAIN) return
        if (position + 1 <= adapter.list.size) {
            pendingNext = true
        }
    }

    /**
     * This handler has no playSource filter; the row is highlighted while playback is not playing.
     * In single mode only that row is redrawn, otherwise the whole list is.
     */
    @Subscribe
    fun onEvent(event: SongPlayEvent) {
        if (position + 1 <= adapter.list.size) {
                adapter.list[position].isHighlighted = !event.isPlaying
                adapter.list[position].isChanged = true
                adapter.isChanged = true
                      if (PlayModeManager.isSingleMode()){
                          adapter.notifyItemChanged(position,"all")
                      }else{
                          adapter.notifyDataSetChanged()
                      }
        }
    }


    @Subscribe
    fun onEvent(event: NextSongEvent) {
        if (event.playSource != PlaySource.MAIN) return
        if (pendingMusic != null) return
        // When this check on playModeKey passes, the current row replays instead of advancing.
        val repeatCurrent = PermissionUtils.hasPermission(context, Constants.Keys.playModeKey())
        Log.e("MainFragment", " PlayerCompletionEvent $repeatCurrent")
        if (repeatCurrent) {
            play(position)
            return
        }
        // last item
        if (position == adapter.list.size - 1) {
            position = 0
            requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).scrollToPosition(position)
            play(position)
        } else {
            requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).smoothScrollToPosition(++position)
        }
    }

    @Subscribe
    fun onEvent(event: SkipNextEvent) {
        if (event.playSource != PlaySource.MAIN) return
        // last item
        if (position == adapter.list.size - 1) {
            position = 0
            requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).scrollToPosition(position)
            play(position)
        } else {
            requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).smoothScrollToPosition(++position)
        }
    }

    @Subscribe
    fun onEvent(event: SkipPrevEvent) {
        if (event.playSource != PlaySource.MAIN) return
        // first item
        if (position == 0) {
            position = adapter.list.size - 1
            requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).scrollToPosition(position)
            play(position)
        } else {
            requireView().findViewById<BaseRecyclerView>(R.id.recycler_view).smoothScrollToPosition(--position)
        }
    }

    override fun onResume() {
        super.onResume()
        // A pending selection takes priority; otherwise, if the service's current item differs
        // from the row at position, or pendingNext is set, the row is restarted, and if not, only
        // its lyrics payload is refreshed.
        playerHelper.service?.setPlaylist(PlaySource.MAIN)
        if (pendingMusic != null) {
            applyPendingMusic()
        } else if (adapter.list.isNotEmpty()) {
            Log.e("MainFragment", "onResume")

            if (playerHelper.service != null && playerHelper.isBound()) {
                // Resumes a prepared player when the current row is not marked as played.
                if (playerHelper.service!!.isPrepared() && !adapter.list[position].isPlayed) {
                    playerHelper.service!!.play()
                }
                if (adapter.list[position].id != playerHelper.service?.getCurrentItem()?.id) {
                    pendingNext = false
                    adapter.notifyItemChanged(position)
                    adapter.list[position].isHighlighted = false
                    adapter.notifyItemChanged(position)
                    play(position)
                } else if (pendingNext) {
                    pendingNext = false
                    adapter.list[position].isHighlighted = false
                    adapter.notifyItemChanged(position)
                    play(position)
                } else {
                    adapter.notifyItemChanged(position, "lrc")
                }

            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Called from onPause, onDestroy and every play, so the mode never outlives a visible
        // session.
        PlayModeManager.getInstance().reset()
        Log.e("MainFragment","onPause")

    }

    override fun onDestroyView() {
        playerHelper.unbind()
        // shutdown lets already queued tasks finish but accepts no new ones, so play after this
        // throws from execute.
        executor.shutdown()
        dataExecutor.shutdown()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Registration spans view recreation, which pairs with the isRegistered check in
        // initViews.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        PlayModeManager.getInstance().reset()
    }

    override fun onMusicSelected(music: Music) {
        this.pendingMusic = music
    }

    override fun applyPendingMusic() {
        if (pendingMusic != null) {
            // indexOf uses equals and gives -1 when the song is not in the list; in that case
            // pendingMusic is only cleared.
            val index = adapter.list.indexOf(pendingMusic)
            Log.e(logTag, "position $index playPosition ${pendingMusic?.playPosition}")
            if (index >= 0) {
                // Clears the highlight on the old row before position moves to the new one.
                adapter.list[position].isHighlighted = false
                position = index
                play(index)
                playerHelper.service?.setPlayMode(pendingMusic?.playPosition!!)
                adapter.notifyItemChanged(index)
            }
            this.pendingMusic = null
        }
    }

    override fun setRefreshEnabled(enabled: Boolean) {
        requireView().findViewById<BaseRefreshLayout>(R.id.refreshLayout).isEnabled = enabled
    }

    /**
     * Restarts the current row and redraws it.
     */
    fun refreshCurrentItem() {
        play(position)
        adapter.notifyItemChanged(position)
    }

    /**
     * Gives Glide one URL per row, or none when the row has no URL, and builds requests at the
     * same full-screen size given to FixedPreloadSizeProvider.
     */
    inner class PreloadProvider : ListPreloader.PreloadModelProvider<String> {
        override fun getPreloadItems(index: Int): MutableList<String> {
            val url = adapter.list.get(index).url
            return if (TextUtils.isEmpty(url)) {
                Collections.emptyList()
            } else {
                Collections.singletonList(url!!)
            }
        }

        override fun getPreloadRequestBuilder(url: String): RequestBuilder<Drawable> {
            return GlideApp.with(this@MainFragment)
                .load(url)
                .override(ScreenUtils.getWidth(context!!), ScreenUtils.getHeight(context!!))
        }
    }

}
