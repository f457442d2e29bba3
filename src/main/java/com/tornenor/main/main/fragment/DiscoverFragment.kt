/*
 * Shows the discover page: a RecyclerView of recommended modules loaded from
 * MainService.getDiscover, with a loading view and a tap-to-retry error image. The fragment
 * listens on the default EventBus, registered in onCreate and unregistered in onDestroy. Play page
 * events tagged DISCOVER swap a module's songs for the player's playlist, step currentPosition
 * forward or back with wrap-around, or update a song's like flag. currentPosition is read from
 * PrefKeys.discoverPosition in onResume and written back through playAt, so the index carries over
 * between visits.
 */
package com.tornenor.main.main.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseFragment
import com.tornenor.main.main.MainService
import kotlinx.android.synthetic.main.fragment_discover.*
import rx.schedulers.Schedulers
import rx.functions.Action1
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.AppHelper
import unnamed.RecommendModule
import unnamed.DiscoverListAdapter
import org.greenrobot.eventbus.EventBus
import unnamed.MusicItem
import unnamed.PlayPageConfig
import unnamed.PlayPageRequest
import unnamed.PlayPageTypeCarrier
import unnamed.PlayPageTypeHolder
import unnamed.PlayPageTypeWrapper
import unnamed.PlayerReleaseEvent
import unnamed.PlaySource
import unnamed.PrefKeys
import unnamed.RecommendResponse
import org.greenrobot.eventbus.Subscribe
import unnamed.TypedResponse
import unnamed.UserSessionManager
import java.util.TreeMap

class DiscoverFragment : BaseFragment() {
    private val adapter = DiscoverListAdapter()
    private val layoutId: Int = R.layout.fragment_discover
    /**
     * Snapshot of the play service playlist, taken when a DISCOVER PlayPageConfig arrives; the
     * skip handlers index into it, so it stays empty until that event comes.
     */
    private var musicList: MutableList<MusicItem> = mutableListOf()
    private var currentPosition: Int = 0

    override fun getLayoutId(): Int {
        return this.layoutId
    }

    override fun initData() {
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = this.adapter

        loadingView.start()
        this.loadDiscover()
        ivNetWorkError.setOnClickListener {
            // The loading flag blocks a second request while one is in flight; the null checks
            // cover taps that arrive after the synthetic views are gone.
            if (loading || loadingView == null || ivNetWorkError == null) {
                return@setOnClickListener
            } else {
                loadingView.start()
                ivNetWorkError.visibility = View.GONE
                loadingView.visibility = View.VISIBLE
                loadDiscover()
            }
        }

    }

    /**
     * Set by loadDiscover and cleared only in hideLoading, which both the success and the error
     * callbacks call.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) // 注册EventBus
            EventBus.getDefault().register(this)
    }


    private fun loadDiscover() {
        loading = true
        val params = TreeMap(mapOf(
                PrefKeys.token to UserSessionManager.getToken()
        ))
        ApiClient.createRetrofit().create(MainService::class.java)
                .getDiscover(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<TypedResponse<RecommendResponse>> { response: TypedResponse<RecommendResponse>? ->
                    if (response != null && 200 == response.code && response.data != null) {
                        val data = response.data
                        if (data != null) {
                            adapter.items = data.data as ArrayList<RecommendModule>
                            adapter.headData = data
                        }
                        ivNetWorkError?.visibility = View.GONE
                        this.adapter.notifyDataSetChanged()
                    }
                    hideLoading()
                }, Action1<Throwable> { e: Throwable? ->
                    ivNetWorkError?.let {
                        ivNetWorkError.visibility = View.VISIBLE
                    }
                    e?.printStackTrace()
                    hideLoading()
                })
    }

    private fun hideLoading() {
        loading = false
        loadingView?.let {
            loadingView.stop()
            loadingView.visibility = View.GONE
        }
    }

    @Subscribe
    fun onEvent(playPageConfig: PlayPageConfig) {
        if (playPageConfig.playPageType == PlaySource.DISCOVER) {
            // 真实的数据
            musicList = AppHelper.get().playService.playlist
            // Only loop configs replace the module songs; other configs just refresh musicList.
            if (playPageConfig.isLoop) {
                adapter.items = replaceSongs(adapter.items, musicList, playPageConfig.type)
                adapter.notifyDataSetChanged()
            }
        }
    }

    @Subscribe
    fun onEvent(playPageTypeHolder: PlayPageTypeHolder) {
        // Skip events are ignored while PrefKeys.isSkipDisabled returns true.
        if (playPageTypeHolder.playPageType == PlaySource.DISCOVER && !PrefKeys.isSkipDisabled()) {
            // When repeatCurrentSong is set, the current index is played again rather than
            // advanced.
            if (PrefKeys.repeatCurrentSong) {
                playAt(currentPosition)
            } else {
                // Wraps from the last index back to 0, so with 5 songs index 4 becomes 0. With an
                // empty list, size minus 1 is -1, so the index is incremented and playAt then
                // returns early.
                if (currentPosition == musicList.size - 1) {
                    currentPosition = 0
                } else {
                    currentPosition++
                }
                playAt(currentPosition)
            }
        }
    }

    @Subscribe
    fun onEvent(playPageTypeCarrier: PlayPageTypeCarrier) {
        // Same forward step as the PlayPageTypeHolder handler, but with no repeat option.
        if (playPageTypeCarrier.playPageType == PlaySource.DISCOVER && !PrefKeys.isSkipDisabled()) {
            if (currentPosition == musicList.size - 1) {
                currentPosition = 0
            } else {
                currentPosition++
            }
            playAt(currentPosition)
        }
    }

    @Subscribe
    fun onEvent(playPageTypeWrapper: PlayPageTypeWrapper) {
        if (!PrefKeys.isSkipDisabled() && playPageTypeWrapper.playPageType == PlaySource.DISCOVER) {
            // Stepping back from 0 wraps to the last index, for example 4 in a five-song list.
            if (currentPosition == 0) {
                currentPosition = musicList.size - 1
            } else {
                currentPosition--
            }
            playAt(currentPosition)
        }
    }

    @Subscribe
    fun onEvent(playerReleaseEvent: PlayerReleaseEvent) {
    }

    @Subscribe
    fun onEvent(playPageUpdater: PlayPageRequest) {
        // Every song in every module whose uniId matches gets the request's index as its like
        // value, so a song listed in several modules is updated in each of them.
        if (playPageUpdater.playPageType == PlaySource.DISCOVER) {
            val list = adapter.items
            for (module in list) {
                for (song in module.songs) {
                    if (song.uniId == playPageUpdater.uid) {
                        song.isLike = playPageUpdater.index
                    }
                }
            }
            adapter.items = list
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Play at a certain position.
     *
     * @param position the position will play.
     */
    private fun playAt(position: Int) {
        // Positions past the end, and any position when the list is empty, are ignored.
        if (musicList.size - 1 < position || musicList.size == 0) {
            return
        }
        // A song already flagged as playing is left alone, and its position is not saved.
        if (musicList[position].playing) {
            return
        }
        // Only flags the song and saves the position; onResume reads the saved value back into
        // currentPosition.
        musicList[position].playing = true
        PrefKeys.discoverPosition = position
    }

    private fun replaceSongs(items: MutableList<RecommendModule>, musicList: List<MusicItem>, type: String): MutableList<RecommendModule> {
        for (module in items) {
            // Songs of matching modules are replaced in place, so the returned list is the same
            // object that was passed in as items.
            if (module.moduleType == type) {
                module.songs.clear()
                module.songs.addAll(musicList)
            }
        }
        return items
    }


    override fun onResume() {
        super.onResume()
        currentPosition = PrefKeys.discoverPosition
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the loading animation in case a request is still pending when the fragment is
        // destroyed.
        loadingView?.let {
            loadingView?.stop()
            loadingView.visibility = View.GONE
        }


        // Mirrors the guarded register in onCreate, so the destroyed fragment no longer receives
        // play page events.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
