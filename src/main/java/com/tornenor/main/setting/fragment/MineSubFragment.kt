/*
 * Shows one of the user's song lists in a RecyclerView, chosen by a list-type argument, and opens
 * PlayerActivity from it. Types 1 and 2 are fetched page by page through LoginService, with
 * pageIndex, loading and reachedEnd deciding whether loadList may start a request; types 3 and 4
 * are filled at once from DownloadManager and RecentListCache. musicList is kept in step with the
 * adapter's items by index and is the list handed to AppHelper for playback, so the two must
 * change together. The fragment registers on the default EventBus in initData and unregisters in
 * onDestroy; download removals and playing-state refreshes reach it as events. newInstance stores
 * the three arguments under the keys that initData reads back.
 */
package com.tornenor.main.setting.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.pedant.SweetAlert.SweetProgressDialog
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseFragment
import com.tornenor.main.common.views.BaseRecyclerView
import com.tornenor.main.login.LoginService
import com.tornenor.main.player.PlayerActivity
import com.tornenor.main.setting.views.SwipeItemLayout
import java.util.TreeMap
import kotlinx.android.synthetic.main.fragment_mine_sub.*
import rx.schedulers.Schedulers
import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers
import unnamed.ApiClient
import unnamed.AppHelper
import unnamed.DialogUtils
import unnamed.DownloadManager
import org.greenrobot.eventbus.EventBus
import unnamed.SongRemovedEvent
import unnamed.MusicItem
import unnamed.PlayPageTypeCarrier
import unnamed.PlayPageTypeHolder
import unnamed.PlayPageTypeWrapper
import unnamed.PlaySource
import unnamed.PrefKeys
import unnamed.RecentListCache
import unnamed.SongClickListener
import unnamed.SongListAdapter
import org.greenrobot.eventbus.Subscribe
import unnamed.UserSessionManager
import unnamed.showToastResource

class MineSubFragment : BaseFragment(), SongListAdapter.OnItemClickListener, SongClickListener {

    /**
     * Read from the arguments under the PrefKeys.page key; selects the data source, click handling
     * and whether rows can be swiped.
     */
    private var listType: Int = 0
    /**
     * 0 gives a vertical linear list; any other value gives a 3-column grid.
     */
    private var layoutMode: Int = 0
    /**
     * Next page to request, replaced by the server's nextPageNumber after each successful
     * response; loadList refuses to run while it is negative.
     */
    private var pageIndex = 0
    private lateinit var musicList: MutableList<MusicItem>
    /**
     * True while a page request is in flight, so repeated onLoadMore calls from scrolling cannot
     * start a second request for the same page.
     */
    private var loading = false
    /**
     * Set once the server reports no further page; nothing in this class clears it, so later
     * loadList calls return at once.
     */
    private var reachedEnd = false
    /**
     * Passed unchanged to SongListAdapter; read from the arguments under the PrefKeys.userSex key.
     */
    private var viewType = 1
    private lateinit var likeAdapter: SongListAdapter
    override fun getLayoutId(): Int = R.layout.fragment_mine_sub

    /**
     * Rebinds every row when the fragment returns to the foreground, so rows pick up any state
     * that changed meanwhile; skipped when the adapter holds nothing.
     */
    override fun onResume() {
        super.onResume()
        if (likeAdapter.items.isNotEmpty()) likeAdapter.notifyDataSetChanged()
    }

    override fun initData() {
        // The check keeps a second initData call from registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Missing arguments fall back to 0, 0 and 1; listType 0 matches no branch below, so the
        // list stays empty and no empty message is shown.
        listType = arguments?.getInt(PrefKeys.page) ?: 0
        layoutMode = arguments?.getInt(PrefKeys.recyclerViewTypeKey) ?: 0
        viewType = arguments?.getInt(PrefKeys.userSex) ?: 1
        if (layoutMode == 0) {
            val lm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.layoutManager = lm
        } else {
            val lm = GridLayoutManager(context, 3)
            recyclerView.layoutManager = lm
        }
        // The fragment is both the adapter's SongClickListener and its OnItemClickListener, so
        // song taps and item actions both come back to this class.
        likeAdapter = SongListAdapter(layoutMode, viewType, this)
        likeAdapter.setOnItemClickListener(this)
        recyclerView.adapter = likeAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.setPreLoadNum(22)
        recyclerView.setLoadListener(object : BaseRecyclerView.LoadListener {
            override fun onRefresh() {

            }

            // For types 3 and 4 loadList starts no request, because its when has branches only for
            // 1 and 2.
            override fun onLoadMore() {
                loadList()
            }

        })
        // Swipe gestures are enabled only for local downloads, the one type whose onEvent removes
        // rows.
        if (listType == 3) {
            recyclerView.addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(context))
        }
        musicList = ArrayList()
        // list types: 1 liked songs, 2 uploaded songs, 3 local downloads, 4 recently played
        when (listType) {
            1, 2 -> {
                loadList()
            }
            3 -> {
                musicList.addAll(DownloadManager.getInstance().downloads)
                if (musicList.isEmpty()) {
                    empty.text = getString(R.string.str_format_list_empty, "本地音乐")
                    empty.visibility = View.VISIBLE
                }
            }
            4 -> {
                musicList.addAll(RecentListCache.getInstance().recents)
                if (musicList.isEmpty()) {
                    empty.text = getString(R.string.str_format_list_empty, "最近播放")
                    empty.visibility = View.VISIBLE
                }
            }
        }
        // For types 1 and 2 musicList is still empty here because the request is asynchronous;
        // their rows are added in the response handlers.
        likeAdapter.items?.addAll(musicList)
        likeAdapter.notifyDataSetChanged()
    }

    private fun loadList() {
        // A request starts only when the list is not finished, no other request is running and the
        // page index is valid.
        if (reachedEnd || loading || pageIndex < 0) {
            return
        }
        loading = true
        when (listType) {
            1 -> loadCollectSongs()
            2 -> loadUploadSongs()
        }

    }

    /**
     * Sends the token and current pageIndex in a sorted TreeMap; the request runs on a new thread
     * and the result is handled on the main thread, where views and lists may be touched.
     */
    private fun loadCollectSongs() {
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = pageIndex
        ApiClient.createRetrofit().create(LoginService::class.java)
                .collectSongs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response?.code == 200 && response.data != null) {
                        val list = response.data!!.items
                        // pagination is dereferenced with !!, so a response with data but no
                        // pagination throws inside this handler.
                        val nextPageNumber = response.data!!.pagination!!.nextPageNumber
                        // Paging rule: when the server's next page equals the page just requested,
                        // or is missing, the list is at its end. For example, requesting page 3 and
                        // getting next 4 moves pageIndex to 4, but getting next 3 sets reachedEnd.
                        if (nextPageNumber != null && pageIndex != nextPageNumber) {
                            pageIndex = nextPageNumber
                        } else {
                            reachedEnd = true
                        }
                        // params still holds the page that was requested, captured before
                        // pageIndex advanced. For example, requesting page 0 and receiving next
                        // page 1 sets pageIndex to 1, but this check still sees 0 and takes the
                        // first-page branch.
                        if (params[PrefKeys.page] == 0) {
                            musicList.clear()
                            musicList.addAll(list)
                            likeAdapter.items?.addAll(musicList)
                            likeAdapter.notifyDataSetChanged()
                        } else {
                            musicList.addAll(list)
                            likeAdapter.items?.addAll(list)
                            likeAdapter.notifyDataSetChanged()
                        }
                        // The empty label appears only when the whole accumulated list is empty,
                        // not when one later page returns no items.
                        if (musicList.isEmpty()) {
                            empty.text = getString(R.string.str_format_list_empty, "我的喜欢")
                            empty.visibility = View.VISIBLE
                        }
                    }
                    // Cleared after any response, including a non-200 one, and in the error
                    // handler, so a later scroll can try again.
                    loading = false
                }, { error ->
                    error.printStackTrace()
                    showToastResource(R.string.str_tips_get_music_list_error_by_network)
                    loading = false
                })
    }

    /**
     * Same flow and paging rule as loadCollectSongs, with the user id added to the parameters.
     */
    private fun loadUploadSongs() {
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = pageIndex
        params[PrefKeys.uid] = UserSessionManager.getUserId()
        ApiClient.createRetrofit().create(LoginService::class.java)
                .getOnesUploadSongs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response?.code == 200 && response.data != null) {
                        val list = response.data!!.items
                        val nextPageNumber = response.data!!.pagination!!.nextPageNumber
                        if (nextPageNumber != null && pageIndex != nextPageNumber) {
                            pageIndex = nextPageNumber
                        } else {
                            reachedEnd = true
                        }
                        // Same first-page test as in loadCollectSongs: compares the page sent, not
                        // the updated pageIndex.
                        if (params[PrefKeys.page] == 0) {
                            musicList.clear()
                            musicList.addAll(list)
                            likeAdapter.items?.addAll(musicList)
                            likeAdapter.notifyDataSetChanged()
                        } else {
                            musicList.addAll(list)
                            likeAdapter.items?.addAll(list)
                            likeAdapter.notifyDataSetChanged()
                        }
                        if (musicList.isEmpty()) {
                            empty.text = getString(R.string.str_format_list_empty, "我的上传")
                            empty.visibility = View.VISIBLE
                        }
                    }
                    loading = false
                }, { error ->
                    error.printStackTrace()
                    showToastResource(R.string.str_tips_get_music_list_error_by_network)
                    loading = false
                })
    }

    /**
     * Every branch publishes the whole musicList as the play list and passes the tapped index into
     * it. Types 1 and 2 also pass the user id and pageIndex, which by then holds the next page to
     * request rather than the page the song came from.
     */
    override fun onSongClick(position: Int) {
        when (this.listType) {
            1 -> {
                AppHelper.get().setPlayList(musicList)
                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", position)
                intent.putExtra("playPageType", PlaySource.COLLECT.toString())
                intent.putExtra(PrefKeys.userId, UserSessionManager.getUserId())
                intent.putExtra(PrefKeys.page, pageIndex)
                context!!.startActivity(intent)
            }
            2 -> {
                AppHelper.get().setPlayList(musicList)
                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", position)
                intent.putExtra("playPageType", PlaySource.UPLOAD.toString())
                intent.putExtra(PrefKeys.userId, UserSessionManager.getUserId())
                intent.putExtra(PrefKeys.page, pageIndex)
                context!!.startActivity(intent)
            }
            3 -> {
                AppHelper.get().setPlayList(musicList)
                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", position)
                intent.putExtra("playPageType", PlaySource.PLAYER.toString())
                context!!.startActivity(intent)
            }
            4 -> {
                AppHelper.get().setPlayList(musicList)
                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", position)
                intent.putExtra("playPageType", PlaySource.PLAYER.toString())
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * The row itself is removed in onEvent(SongRemovedEvent), which runs for each subscriber
     * registered on the bus; only local-download lists (the list and grid views of the same
     * downloads) take it.
     */
    override fun onItemClick(position: Int) {
        // position indexes musicList directly, which holds because musicList and the adapter items
        // are kept in the same order.
        if (listType == 3) {
            DownloadManager.getInstance().remove(musicList[position])
        }
        EventBus.getDefault().post(SongRemovedEvent(position))
    }

    /**
     * Removes the row from both lists, then rebinds the rows after it so their positions shift
     * down; removing position 2 of 5 moves the old rows 3 and 4 to 2 and 3.
     */
    @Subscribe
    fun onEvent(event: SongRemovedEvent) {
        // Fragments showing any other list type ignore the event, so their lists stay unchanged.
        if (listType != 3) return
        musicList.removeAt(event.position)
        likeAdapter.items?.removeAt(event.position)
        likeAdapter.notifyItemRemoved(event.position)
        likeAdapter.notifyItemRangeChanged(event.position, likeAdapter.itemCount)
    }

    /**
     * Types 1 and 2 ask the server for random songs; type 3 shuffles locally; any other type does
     * nothing.
     */
    fun shufflePlay() {
        when (listType) {
            1 -> {
                fetchRandomSongs(1)
            }
            2 -> {
                fetchRandomSongs(2)
            }
            3 -> {
                if (musicList.isNotEmpty()) {
                    // shuffled returns a new list, so musicList keeps its order and its indexes
                    // still match the adapter.
                    val shuffleMusics = musicList.shuffled().toMutableList()
                    playMusicList(3, shuffleMusics)
                }
            }
        }
    }

    /**
     * The progress dialog is null when the fragment has no context; both the success path and
     * ErrorHandler dismiss it. The type is sent as a string.
     */
    private fun fetchRandomSongs(type: Int) {
        val pDialog = context?.let { DialogUtils.createProgressDialog(it) }
        val params = TreeMap<String, String>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.type] = "" + type
        ApiClient
                .createRetrofit()
                .create(LoginService::class.java)
                .getRandomSongs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response?.code == 200 && response.data != null) {
                        val list = response.data!!.items
                        // An empty result shows a toast instead of opening the player.
                        if (list.isNotEmpty()) {
                            playMusicList(type, list)
                        } else {
                            showToastResource(R.string.str_tips_this_is_empty_list)
                        }
                    }
                    pDialog?.dismissWithAnimation()
                }, ErrorHandler(pDialog))
    }

    /**
     * A nested class that holds only the dialog, not the fragment, and reports a network error
     * toast.
     */
    private class ErrorHandler(val dialog: SweetProgressDialog?) : Action1<Throwable> {
        override fun call(error: Throwable) {
            error.printStackTrace()
            showToastResource(R.string.str_tips_get_music_list_error_by_network)
            dialog?.dismissWithAnimation()
        }

    }

    /**
     * All three branches do the same work: play the given list from index 0 with the PLAYER
     * source; a type outside 1 to 3 starts nothing.
     */
    private fun playMusicList(type: Int, list: List<MusicItem>) {
        when (type) {
            1 -> {
                AppHelper.get().setPlayList(list)
                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", 0)
                intent.putExtra("playPageType", PlaySource.PLAYER.toString())
                context!!.startActivity(intent)
            }
            2 -> {
                AppHelper.get().setPlayList(list)
                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", 0)
                intent.putExtra("playPageType", PlaySource.PLAYER.toString())
                context!!.startActivity(intent)
            }
            3 -> {
                AppHelper.get().setPlayList(list)
                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", 0)
                intent.putExtra("playPageType", PlaySource.PLAYER.toString())
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * Three event types all lead to the same refresh.
     */
    @Subscribe
    fun onEvent(event: PlayPageTypeWrapper) {
        refreshPlayingState()
    }

    @Subscribe
    fun onEvent(event: PlayPageTypeHolder) {
        refreshPlayingState()
    }

    @Subscribe
    fun onEvent(event: PlayPageTypeCarrier) {
        refreshPlayingState()
    }

    /**
     * Acts only while the fragment is visible to the user, and redraws the whole list only when
     * the current song's uniId matches an entry in musicList.
     */
    private fun refreshPlayingState() {
        if (userVisibleHint) {
            var flag = false
            val service = AppHelper.get().playService
            val currentSong = service.currentSong
            val currentUniId = currentSong?.uniId ?: ""
            for (info in musicList) {
                if (info.uniId == currentUniId) {
                    flag = true
                }
            }
            if (flag) {
                // EventBus subscribers without a thread mode run on the posting thread, so the
                // redraw is posted to the main looper to reach the adapter on the UI thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        likeAdapter.notifyDataSetChanged()
                    }
                })
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initData; the guard allows onDestroy to run when
        // registration never happened.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The bundle keys must match those initData reads; listType goes under PrefKeys.page, the
         * same key name the request parameters use for the page number.
         */
        fun newInstance(listType: Int, layoutMode: Int, viewType: Int): MineSubFragment {
            val fragment = MineSubFragment()
            val bundle = Bundle()
            bundle.putInt(PrefKeys.page, listType)
            bundle.putInt(PrefKeys.recyclerViewTypeKey, layoutMode)
            bundle.putInt(PrefKeys.userSex, viewType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
