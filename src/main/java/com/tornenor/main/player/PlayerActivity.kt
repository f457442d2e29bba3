/*
 * Hosts a player fragment and pages music lists into it. initData reads the intent extras and
 * shared state from AppHelper, decides whether the queue must be fetched, and attaches the
 * fragment with those choices in its arguments. When more items are asked for or the user pulls to
 * refresh, the activity picks a loader by pageType; each loader calls a Retrofit service on a new
 * thread and, back on the main thread, posts the items to EventBus wrapped in PlayerDataHolder
 * with an isRefresh flag. The fields page, isLoading and isListEmpty are shared by all loaders:
 * isLoading blocks overlapping requests, page tracks the next page to ask for, and isListEmpty
 * stops further loading once the server reports no more. onDestroy writes the discover type and
 * main-list page back to shared state, which the next initData reads.
 */
package com.tornenor.main.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.login.LoginService
import com.tornenor.main.main.MainService
import java.util.TreeMap
import kotlinx.android.synthetic.main.activity_player.*
import rx.schedulers.Schedulers
import rx.android.schedulers.AndroidSchedulers
import unnamed.ApiClient
import unnamed.AppHelper
import org.greenrobot.eventbus.EventBus
import unnamed.LoadingHelper
import unnamed.MusicListResult
import unnamed.NetworkStateEvent
import unnamed.PlayPageConfig
import unnamed.PlayerCallback
import unnamed.PlayerDataHolder
import unnamed.PlaySource
import unnamed.PrefKeys
import unnamed.ScreenUtils
import org.greenrobot.eventbus.Subscribe
import unnamed.SubscriptionManager
import unnamed.ToastUtils
import unnamed.UserSessionManager

/**
 * Registers itself as the refresh layout's listener in initData, so a pull gesture arrives in
 * onRefresh.
 */
class PlayerActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, PlayerCallback {

    override fun getLayoutId(): Int {
        return R.layout.activity_player
    }

    /**
     * Mirrors the latest NetworkStateEvent received through EventBus, and starts false, so the
     * network counts as available until an event says otherwise.
     */
    private var noNetwork: Boolean = false
    /**
     * Created with the activity and reused for its whole life; initData sets its arguments before
     * attaching it, and the more button reads its currentListener.
     */
    private val playerFragment = BasePlayerFragment()
    /**
     * Guards onLoadMore against overlapping requests; each loader clears it in both its success
     * and error callbacks.
     */
    private var isLoading: Boolean = false
    /**
     * Set once a response shows no further page, or for DISCOVER an empty list, after which
     * onLoadMore starts nothing.
     */
    private var isListEmpty: Boolean = false
    /**
     * The page number sent with the next request: the paging loaders move it to the server's
     * nextPageNumber and onRefresh sets it to 0, while for MAIN it is restored from and saved to
     * AppHelper.musicPosition.
     */
    private var page: Int = 0
    /**
     * Holds one of the PlaySource names as a string, and every branch compares it with
     * PlaySource.X.toString(); initData assigns it before any other method reads it.
     */
    private lateinit var pageType: String
    /**
     * Filled from AppHelper only for DISCOVER pages and sent as the module type by loadModules; it
     * stays empty for other page types.
     */
    private var discoverType: String = ""
    /**
     * Starts from the intent flag and may be switched on in initData when the current queue can be
     * reused.
     */
    private var skipMusicList = false

    /**
     * Runs setup in order: EventBus registration, toolbar, more button, intent extras, then the
     * fragment and the refresh layout. The isRegistered check avoids the exception EventBus throws
     * when the same subscriber is registered twice.
     */
    override fun initData() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }
        toolbar.setNavigationIcon(R.mipmap.ic_trans_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        more.visibility = View.VISIBLE
        more.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The popup opens only while the network is reported available.
                if (!noNetwork) {
                    if (null != playerFragment.currentListener) {
                        val location = intArrayOf(0, 0)
                        more.getLocationInWindow(location)
                        // Horizontal anchor: the button's window x plus half its right padding and
                        // half its width, less 3.3dp in pixels. For x 900, padding 20 and width 60
                        // that gives 900 + 10 + 30 = 940 before the offset is taken off.
                        val point = location[0] + more.paddingRight / 2 + more.measuredWidth / 2 - ScreenUtils.dp2px(this@PlayerActivity, 3.3f)
                        // The vertical anchor lies just below the button (window y plus height
                        // plus right padding); both values go to the fragment's currentListener
                        // together with true.
                        playerFragment.currentListener?.onProgressChanged(point, location[1] + more.height + more.paddingRight, true)
                    }
                }
            }
        })
        // The clicked index, which goes into the fragment arguments and the queue-size check.
        val musicPosition = intent.getIntExtra("musicClickPosition", 0)

        try {
            // If reading the extra throws, the catch falls back to MAIN so the later comparisons
            // still have a value.
            pageType = intent.getStringExtra("playPageType")
        } catch (e: Exception) {
            pageType = PlaySource.MAIN.toString()
            e.printStackTrace()
        }

        skipMusicList = intent.getBooleanExtra("isNotGetMusicList", false)
        val autoShowComment = intent.getBooleanExtra("autoShowComment", false)
        // For non-MAIN pages the starting page comes from the intent, default 0; MAIN overrides it
        // with the position kept in AppHelper, which onDestroy writes back.
        this.page = intent.getIntExtra(PrefKeys.page, 0)
        if (pageType == PlaySource.MAIN.toString()) {
            this.page = AppHelper.get().musicPosition
        }
        if (pageType == PlaySource.DISCOVER.toString()) {
            this.discoverType = AppHelper.get().discoverType
        }
        // The fragment gets the click position, page type and both flags through its arguments,
        // which must be set before replaceFragment adds it.
        val args = Bundle()
        args.putInt("musicClickPosition", musicPosition)
        args.putString("playPageType", pageType)

        if (!skipMusicList) {
            // A DISCOVER page reopened with the type saved in onDestroy, clicked at index
            // playIndex, reuses the queue instead of fetching it again. start() passes playIndex
            // for the same reason.
            if (pageType == PlaySource.DISCOVER.toString() && PrefKeys.lastDiscoverType == discoverType && null != AppHelper.get().playService) {
                // If the service is playing a different index, the flag stays false and the list
                // is fetched as usual.
                skipMusicList = musicPosition == AppHelper.get().playService.playIndex
            }
        }
        // Written only after the DISCOVER check, so the fragment sees the final value.
        args.putBoolean("isNotGetMusicList", skipMusicList)
        args.putBoolean("autoShowComment", autoShowComment)
        playerFragment.arguments = args
        replaceFragment(R.id.fragment_player, playerFragment)
        fragment_refreshlayout_player.setProgressBackgroundColorSchemeResource(android.R.color.white)
        fragment_refreshlayout_player.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light)
        fragment_refreshlayout_player.setOnRefreshListener(this)
        // Pull-to-refresh starts disabled; onPageChanged turns it on only for the DISCOVER list at
        // position 0.
        fragment_refreshlayout_player.isEnabled = false
    }

    /**
     * Only position 0 of a DISCOVER page enables pull-to-refresh, and any other position disables
     * it. At position 0, every other listed page type disables it, while a pageType matching none
     * of the branches leaves it as it was.
     */
    override fun onPageChanged(position: Int) {
        if (position == 0) {
            if (pageType == PlaySource.COLLECT.toString()) {
                fragment_refreshlayout_player.isEnabled = false
            } else if (pageType == PlaySource.UPLOAD.toString()) {
                fragment_refreshlayout_player.isEnabled = false
            } else if (pageType == PlaySource.PLAYER.toString()) {
                fragment_refreshlayout_player.isEnabled = false
            } else if (pageType == PlaySource.RECOMMEND.toString()) {
                fragment_refreshlayout_player.isEnabled = false
            } else if (pageType == PlaySource.DISCOVER.toString()) {
                fragment_refreshlayout_player.isEnabled = true
            } else if (pageType == PlaySource.MAIN.toString()) {
                fragment_refreshlayout_player.isEnabled = false
            }
        } else {
            fragment_refreshlayout_player.isEnabled = false
        }

    }

    /**
     * Runs only when no request is in flight, paging has not ended and page is not negative.
     * isLoading is set before the branch picks a loader, and PLAYER and unknown page types clear
     * it at once because they start no request.
     */
    override fun onLoadMore() {
        if (!isListEmpty && !isLoading && this.page >= 0) {
            isLoading = true
            if (pageType == PlaySource.COLLECT.toString()) {
                // COLLECT reads the viewed user's id from the intent: the signed-in user's own
                // list and another user's list come from different endpoints.
                val uid = intent.getStringExtra(PrefKeys.userId)
                if (uid == UserSessionManager.getUserId()) {
                    loadCollectSongs()
                } else {
                    loadOtherCollectSongs(uid)
                }
            } else if (pageType == PlaySource.UPLOAD.toString()) {
                // UPLOAD loads only when the id is the signed-in user's own.
                val uid = intent.getStringExtra(PrefKeys.userId)
                if (uid == UserSessionManager.getUserId()) {
                    loadUploadSongs(uid)
                }
            } else if (pageType == PlaySource.PLAYER.toString()) {
                isLoading = false
            } else if (pageType == PlaySource.DISCOVER.toString()) {
                // DISCOVER sends no page number; loadModules(false) posts its result as
                // non-refresh.
                loadModules(false)
            } else if (pageType == PlaySource.MAIN.toString()) {
                loadMusicList()
            } else {
                isLoading = false
            }
        }
    }

    /**
     * Restarts paging from page 0, but only DISCOVER and MAIN reload. The spinner is switched off
     * right after the async call starts, without waiting for its result.
     */
    override fun onRefresh() {
        this.page = 0
        if (pageType == PlaySource.DISCOVER.toString()) {
            loadModules(true)
        } else if (pageType == PlaySource.MAIN.toString()) {
            loadMusicList()
        }
        fragment_refreshlayout_player.isRefreshing = false
    }

    /**
     * Called by EventBus for each posted NetworkStateEvent; with no threadMode given it runs on
     * the posting thread.
     */
    @Subscribe
    fun onEvent(event: NetworkStateEvent) {
        this.noNetwork = event.isNoNetwork
    }

    /**
     * Saves state for the next PlayerActivity. DISCOVER stores its type in
     * PrefKeys.lastDiscoverType, which initData compares when deciding whether to reuse the queue,
     * and posts a PlayPageConfig; MAIN stores page in AppHelper.musicPosition, which initData
     * reads back.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (PlaySource.DISCOVER.toString() == pageType) {
            PrefKeys.lastDiscoverType = discoverType
            EventBus.getDefault().post(PlayPageConfig(discoverType, true, PlaySource.DISCOVER))
        }
        if (pageType == PlaySource.MAIN.toString()) {
            AppHelper.get().musicPosition = page
        }
        // Ends the subscriptions held by the shared SubscriptionManager.
        SubscriptionManager.getInstance().unsubscribeAll()
    }

    /**
     * Requests one page of the signed-in user's collected songs, putting the token and the current
     * page into a TreeMap, which keeps its keys sorted.
     */
    private fun loadCollectSongs() {
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = page

        // The call runs on a new thread and its callbacks on the main thread, where they change
        // fields and post to EventBus.
        ApiClient.createRetrofit().create(LoginService::class.java).collectSongs(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (null != result) {
                    // A null result, a code other than 200 or missing data posts nothing, but
                    // isLoading is still cleared below.
                    if (200 == result.code && result.data != null) {
                        val list = result.data!!.items

                        val paginationBean = result.data!!.pagination
                        val pageNumber = paginationBean!!.nextPageNumber
                        // The server repeating the page just requested, or naming none, means there
                        // are no further pages, so isListEmpty stops onLoadMore. For example,
                        // request page 3 and get 3 back ends paging, while getting 4 moves the field
                        // to 4.
                        if (pageNumber == null || page == pageNumber) {
                            isListEmpty = true
                        } else {
                            page = pageNumber!!
                        }

                        // Compares the page that was sent, not the field, because the field may
                        // already have moved on: sending 0 and getting next page 1 still posts
                        // isRefresh true.
                        if (params[PrefKeys.page] == 0) {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = true
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        } else {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = false
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        }
                    }
                }
                // Cleared after every successful response, including ones that posted nothing, so
                // onLoadMore can run again.
                isLoading = false
            }, {
                throwable ->
                throwable.printStackTrace()
                // On failure a toast is shown and isLoading cleared, while page and isListEmpty
                // stay unchanged, so the next onLoadMore asks for the same page again.
                ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                isLoading = false
            })
    }

    /**
     * Pages another user's collection with the same rules as loadCollectSongs, adding that user's
     * uid to the request.
     */
    private fun loadOtherCollectSongs(uid: String) {
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = page
        params[PrefKeys.uid] = uid
        ApiClient.createRetrofit().create(LoginService::class.java).otherCollectSongs(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (null != result) {
                    if (200 == result.code && result.data != null) {
                        val list = result.data!!.items

                        val paginationBean = result.data!!.pagination
                        val pageNumber = paginationBean!!.nextPageNumber
                        // Same end-of-paging rule as loadCollectSongs: a missing or repeated next
                        // page number ends paging.
                        if (pageNumber == null || page == pageNumber) {
                            isListEmpty = true
                        } else {
                            page = pageNumber!!
                        }

                        // As before, the page actually sent decides whether the post is marked as
                        // a refresh.
                        if (params[PrefKeys.page] == 0) {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = true
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        } else {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = false
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        }
                    }
                }
                isLoading = false
            }, {
                throwable ->
                throwable.printStackTrace()
                ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                isLoading = false
            })
    }

    /**
     * Pages the given user's uploads with the same rules as the collection loaders; onLoadMore
     * calls it only with the signed-in user's id.
     */
    private fun loadUploadSongs(uid: String) {
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = page
        params[PrefKeys.uid] = uid
        ApiClient.createRetrofit().create(LoginService::class.java).getOnesUploadSongs(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (null != result) {
                    if (200 == result.code && result.data != null) {
                        val list = result.data!!.items

                        val paginationBean = result.data!!.pagination
                        val pageNumber = paginationBean!!.nextPageNumber
                        if (pageNumber == null || page == pageNumber) {
                            isListEmpty = true
                        } else {
                            page = pageNumber!!
                        }

                        if (params[PrefKeys.page] == 0) {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = true
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        } else {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = false
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        }
                    }
                }
                isLoading = false
            }, {
                throwable ->
                throwable.printStackTrace()
                ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                isLoading = false
            })
    }

    /**
     * Pages the main music list without a uid. Because onRefresh sets page to 0 first, a refresh
     * sends 0 and its result is posted with isRefresh true.
     */
    private fun loadMusicList() {
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = page
        ApiClient.createRetrofit().create(MainService::class.java).musicList(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (null != result) {
                    if (200 == result.code && result.data != null) {
                        val list = result.data!!.items

                        val paginationBean = result.data!!.pagination
                        val pageNumber = paginationBean!!.nextPageNumber
                        if (pageNumber == null || page == pageNumber) {
                            isListEmpty = true
                        } else {
                            page = pageNumber!!
                        }

                        if (params[PrefKeys.page] == 0) {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = true
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        } else {
                            val musicListResult = MusicListResult()
                            musicListResult.musicList = list
                            musicListResult.isRefresh = false
                            EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                        }
                    }
                }
                isLoading = false
            }, {
                throwable ->
                throwable.printStackTrace()
                ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                isLoading = false
            })
    }

    /**
     * Loads the module list for discoverType. No page is sent, so isRefresh comes from the caller
     * instead: true from onRefresh, false from onLoadMore.
     */
    private fun loadModules(isRefresh: Boolean) {
        val params = TreeMap<String, String>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.moduleType] = discoverType
        ApiClient.createRetrofit().create(MainService::class.java).getModules(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (null != response && 200 == response.code && response.data != null) {
                    val data = response.data!!.items
                    // An empty list ends further onLoadMore calls, and a non-empty one allows
                    // another.
                    isListEmpty = data.isEmpty()
                    if (isRefresh) {
                        val musicListResult = MusicListResult()
                        musicListResult.musicList = data
                        musicListResult.isRefresh = true
                        EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                    } else {
                        val musicListResult = MusicListResult()
                        musicListResult.musicList = data
                        musicListResult.isRefresh = false
                        EventBus.getDefault().post(PlayerDataHolder(musicListResult))
                    }
                }
                isLoading = false
                // LoadingHelper is dismissed on success and on failure alike.
                LoadingHelper.dismiss()
            }, { throwable ->
                throwable.printStackTrace()
                LoadingHelper.dismiss()
                isLoading = false
            })
    }

    companion object {
        /**
         * This opens the player on the current queue without fetching a list. The position is
         * playIndex and the type is the play service's current key. A null context throws.
         */
        fun start(context: Context?) {
            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra("isNotGetMusicList", true)
            intent.putExtra("playPageType", AppHelper.get().playService.currentKey.toString())
            intent.putExtra("musicClickPosition", AppHelper.get().playService.playIndex)
            context!!.startActivity(intent)
        }
    }
}
