/*
 * Abstract base fragment that shows a list of songs in a recycler view and lets subclasses decide
 * how pages are fetched. initView reads the fragment arguments, builds the adapter and the
 * `musics` holder, and registers for EventBus; subclasses implement checkLoad and fetchMore and
 * push results back through updateMusics or appendMusics, setLoadingMore, setLoadFinished and
 * hideLoading. Each instance pushes a key onto the shared `PrefKeys.historyList` in initView and
 * removes it in onDestroy, and play events redraw only the list whose key is newest there. Tapping
 * a song, or fetchRandomSongs, hands a play list to AppHelper and starts PlayerActivity.
 */
package com.tornenor.main.setting.fragment

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import cn.pedant.SweetAlert.SweetProgressDialog
import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseLazyLoadFragment
import com.tornenor.main.common.views.BaseRecyclerView
import com.tornenor.main.login.LoginService
import com.tornenor.main.player.PlayerActivity
import java.util.ArrayList
import java.util.TreeMap
import kotlinx.android.synthetic.main.fragment_common_recycler.*
import rx.schedulers.Schedulers
import rx.functions.Action1
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.AppHelper
import unnamed.CommonUtils
import unnamed.DialogUtils
import org.greenrobot.eventbus.EventBus
import unnamed.MusicItem
import unnamed.MusicResponse
import unnamed.Pagination
import unnamed.PlayPageTypeCarrier
import unnamed.PlayPageTypeHolder
import unnamed.PlayPageTypeWrapper
import unnamed.PlaySource
import unnamed.PrefKeys
import unnamed.ReloadEvent
import unnamed.SongClickListener
import unnamed.SongListAdapter
import org.greenrobot.eventbus.Subscribe
import unnamed.ToastUtils
import unnamed.UserSessionManager

abstract class CommonRecyclerFragment : BaseLazyLoadFragment(), SongClickListener,
        BaseRecyclerView.LoadListener {

    /**
     * 0 selects a vertical linear list; any other value selects a 3-column grid.
     */
    private var layoutMode: Int = 0
    /**
     * Passed to the adapter as its column count.
     */
    private var listStyle: Int = 0
    /**
     * 1 marks a collect list and 2 an upload list; it picks the player extra and the type sent
     * with the random-songs request.
     */
    private var pageType: Int = 0
    /**
     * Holds the pagination, and after any update its `items` is the same list object the adapter
     * owns.
     */
    lateinit var musics: MusicResponse
    /**
     * Set in onLoadMore and cleared only by subclasses through setLoadingMore; while true, no
     * further page is requested.
     */
    private var loadingMore: Boolean = false
    private var loadFinished: Boolean = false
    private lateinit var likeAdapter: SongListAdapter
    override fun getLayoutId(): Int = R.layout.fragment_common_recycler

    private var userId = ""
    /**
     * The entry this instance added to the shared history list, so onDestroy can remove exactly
     * that entry.
     */
    private var historyKey = ""

    fun getUserId(): String {
        return userId
    }

    fun setLoadingMore(isLoadingMore: Boolean) {
        this.loadingMore = isLoadingMore
    }

    fun setLoadFinished(isLoadFinished: Boolean) {
        this.loadFinished = isLoadFinished
    }

    /**
     * 保存记录的历史名称
     */
    private fun addHistory(name:String){
        PrefKeys.historyList.add(name)
    }

    /**
     * 移除记录的历史名称
     */
    private fun removeHistory(name: String){
        PrefKeys.historyList.remove(name)
    }

    /**
     * 判断历史的最后一条记录是否是当前页面。
     */
    private fun isLastHistory():Boolean{
        // With no history, refreshIfPlaying treats this list as not topmost and does nothing.
        if (PrefKeys.historyList.size == 0){
            return false
        }
        // True only when the newest entry equals this fragment's own key, meaning no later collect
        // list is still alive.
        return historyKey == PrefKeys.historyList[PrefKeys.historyList.size-1]
    }

    /**
     * Scans the history list from newest to oldest and stops at the first entry whose first part
     * is the collect-list key, returning that key with the count plus one. For example, a newest
     * matching entry with count 2 yields count 3. Entries that splitPair returns null for are
     * skipped. If nothing matches, the count starts at 1.
     */
    private fun buildHistoryKey():String{
        var key = ""
        for (i in PrefKeys.historyList.size-1 downTo 0){
            val item = CommonUtils.splitPair(PrefKeys.historyList[i])
            if (item == null){
                continue
            }
            if (item[0] == PrefKeys.collectListKey){
                // `toInt()` throws NumberFormatException if the second part is not numeric.
                key = "${PrefKeys.collectListKey}:${item[1].toInt()+1}"
            }
            if (!TextUtils.isEmpty(key)){
                break
            }
        }
        if (TextUtils.isEmpty(key)){
            key = "${PrefKeys.collectListKey}:1"
        }
        return key
    }

    override fun onResume() {
        super.onResume()
        // The adapter is lateinit and is assigned only in initView, so this throws if the fragment
        // resumes before initView has run.
        if(likeAdapter.items.isNotEmpty()){
            likeAdapter.notifyDataSetChanged()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(likeAdapter.items.isNotEmpty()){
            likeAdapter.notifyDataSetChanged()
        }
    }

    fun setListStyle(listStyle: Int) {
        // Nothing is redrawn when the style is unchanged.
        if (this.listStyle != listStyle) {
            this.listStyle = listStyle
            likeAdapter.setColumnCount(listStyle)
            if (likeAdapter.items.isNotEmpty()){
                likeAdapter.notifyDataSetChanged()
            }
        }
    }

    fun reload() {
        onRefresh()
    }

    override fun initView() {
        // EventBus throws when the same subscriber registers twice, so the check allows initView
        // to run again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        historyKey = buildHistoryKey()
        // buildHistoryKey always returns a non-empty key, so an entry is always added.
        if (!TextUtils.isEmpty(historyKey)){
            addHistory(historyKey)
        }

        userId = arguments?.getString(PrefKeys.userId) ?: ""
        layoutMode = arguments?.getInt(PrefKeys.recyclerViewTypeKey) ?: 0
        // `Bundle.getInt` returns 0 for a missing key, so the default of 1 applies only when there
        // are no arguments at all.
        listStyle = arguments?.getInt(PrefKeys.userSex) ?: 1
        pageType = arguments?.getInt(PrefKeys.collectOrUploadKey) ?: 0

        musics = MusicResponse()
        musics.items = ArrayList<MusicItem>()
        musics.pagination = Pagination()
        // Starting at 0 lets onLoadMore pass its null assertion and `>= 0` check before the first
        // response arrives.
        musics.pagination!!.nextPageNumber = 0

        // Both branches build the same adapter and listeners and differ only in the layout
        // manager.
        if (layoutMode == 0) {
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recycleLayout.layoutManager = layoutManager
            likeAdapter = SongListAdapter(layoutMode, listStyle, this)
            recycleLayout.adapter = likeAdapter
            recycleLayout.setLoadListener(this)
            recycleLayout.setHasFixedSize(true)
        } else {
            val layoutManager = GridLayoutManager(context, 3)
            recycleLayout.layoutManager = layoutManager
            likeAdapter = SongListAdapter(layoutMode, listStyle, this)
            recycleLayout.adapter = likeAdapter
            recycleLayout.setLoadListener(this)
            recycleLayout.setHasFixedSize(true)
        }
        /*预加载22个item*/
        recycleLayout.setPreLoadNum(22)
    }

    override fun loadData() {
        loadingView.start()
        checkLoad()
    }

    abstract fun checkLoad()

    override fun onRefresh() {
        checkLoad()
    }

    override fun onLoadMore() {
        // Paging needs all three conditions: not finished, a next page number of 0 or more, and no
        // fetch in flight. For example, a next page of -1 blocks paging even though loadFinished
        // is false.
        if (!loadFinished) {
            val next = musics.pagination!!.nextPageNumber!!
            if (next >= 0) {
                if (!loadingMore) {
                    loadingMore = true
                    fetchMore()
                }
            }
        }
    }

    abstract fun fetchMore()

    /**
     * The ReloadEvent is posted even when the loading view is already gone.
     */
    fun hideLoading() {
        /*结束刷新*/
        EventBus.getDefault().post(ReloadEvent())

        if (loadingView != null) {
            loadingView.stop()
            loadingView.visibility = View.GONE
        }
    }

    override fun onSongClick(position: Int) {
        // The GrowingIO event is tracked only when no user id was passed in the arguments.
        if (userId.isBlank()){
            GrowingIO.getInstance().track("user_home_play_music")
        }

        // The player receives the whole loaded list, and the tapped position indexes into it.
        AppHelper.get().setPlayList(musics.items)

        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("musicClickPosition", position)
        intent.putExtra(PrefKeys.userId, userId)
        when (pageType) {
            // A list with page type 0 sends no playPageType extra.
            0 -> {
            }
            1 /*收藏列表*/ -> {
                intent.putExtra("playPageType", PlaySource.COLLECT.toString())
            }
            2 /*个人作品*/ -> {
                intent.putExtra("playPageType", PlaySource.UPLOAD.toString())
            }
        }
        // Passes the next page number so the player gets the current paging position.
        intent.putExtra(PrefKeys.page, musics.pagination!!.nextPageNumber!!)
        context!!.startActivity(intent)
    }

    fun updateMusics(musics: List<MusicItem>?) {
        // New data replaces the adapter's items in place, keeping the adapter's list object.
        if (musics != null && musics.isNotEmpty()) {
            likeAdapter.items.clear()
            likeAdapter.items.addAll(musics)
            likeAdapter.notifyDataSetChanged()
            this.musics.items = likeAdapter.items
        } else {
            // A null or empty result shows the empty-list toast only when nothing is loaded yet;
            // otherwise the current items stay on screen.
            if (this.musics.items.isEmpty()) {
                ToastUtils.showToastResource(R.string.str_tips_this_is_empty_list)
            }
        }
    }

    fun appendMusics(musics: List<MusicItem>?) {
        // A null or empty page is ignored without a toast.
        if (musics != null && musics.isNotEmpty()) {
            likeAdapter.items.addAll(musics)
            likeAdapter.notifyDataSetChanged()
            this.musics.items = likeAdapter.items
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The key is removed on destroy rather than on view destroy, so the entry lasts for the
        // fragment's whole life.
        if (!TextUtils.isEmpty(historyKey)){
            removeHistory(historyKey)
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * All three event types carry a play source and are handled by the same check.
     */
    @Subscribe
    fun onEvent(event: PlayPageTypeCarrier) {
        refreshIfPlaying(event.playPageType)
    }

    @Subscribe
    fun onEvent(event: PlayPageTypeHolder) {
        refreshIfPlaying(event.playPageType)
    }

    @Subscribe
    fun onEvent(event: PlayPageTypeWrapper) {
        refreshIfPlaying(event.playPageType)
    }

    private fun refreshIfPlaying(playSource: PlaySource) {
        // Only collect and upload play sources can affect this list.
        if (playSource != PlaySource.COLLECT && playSource != PlaySource.UPLOAD) {
            return
        }

        // A hidden fragment skips the redraw; onResume and onHiddenChanged redraw it when it is
        // shown again.
        if (isVisible){
            // If current list is not the last history return
            if (!isLastHistory()){
                return
            }

            val service = AppHelper.get().playService
            val currentSong = service.currentSong
            val songId = currentSong?.uniId ?: ""
            var isCurrentListPlaying = false
            // Scans every loaded item and sets the flag when any item's id matches the current
            // song.
            musics.items.forEach { music ->
                if (music.uniId == songId) {
                    isCurrentListPlaying = true
                }
            }

            if (isCurrentListPlaying) {
                // EventBus delivers `@Subscribe` methods on the posting thread by default, so the
                // adapter update is moved to the UI thread.
                activity?.runOnUiThread {
                    likeAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    fun fetchRandomSongs() {
        // No dialog is created when the fragment has no context, and both handlers accept a null
        // dialog.
        val progressDialog = context?.let { DialogUtils.createProgressDialog(it) }
        val params = TreeMap<String, String>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        // The page type is sent as the request type, so a value other than 1 or 2 ends in
        // dispatchPlay's log branch.
        params[PrefKeys.type] = pageType.toString()

        ApiClient.createRetrofit().create(LoginService::class.java)
                .getRandomSongs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response != null && 200 == response.code && response.data != null) {
                        val musics = response.data!!.items
                        if (musics.isNotEmpty()){
                            dispatchPlay(pageType, musics)
                        } else {
                            ToastUtils.showToastResource(R.string.str_tips_this_is_empty_list)
                        }
                    }
                    if (progressDialog != null) {
                        progressDialog.dismissWithAnimation()
                    }
                }
                , ErrorHandler(progressDialog))
    }

    /**
     * Types 1 and 2 take the same steps: set the fetched songs as the play list and start the
     * player at position 0 with the PLAYER source.
     */
    private fun dispatchPlay(pageType: Int, musics: List<MusicItem>) {
        when (pageType) {
            1 -> {
                // 直接播放所有的收藏歌曲
                AppHelper.get().setPlayList(musics)

                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", 0)
                intent.putExtra("playPageType", PlaySource.PLAYER.toString())
                context!!.startActivity(intent)
            }
            2 -> {
                // 直接播放所有的上传歌曲
                AppHelper.get().setPlayList(musics)

                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("musicClickPosition", 0)
                intent.putExtra("playPageType", PlaySource.PLAYER.toString())
                context!!.startActivity(intent)
            }
            else -> {
                // Any other type only logs the error and starts nothing.
                Log.e(CommonRecyclerFragment::class.java.simpleName, "参数错误，既不是收藏，也不是上传列表")
                return
            }
        }
    }

    /**
     * As a nested class rather than an inner one, it holds only the dialog and no reference to the
     * fragment.
     */
    private class ErrorHandler(val dialog: SweetProgressDialog?) : Action1<Throwable> {
        override fun call(t: Throwable?) {
            // Prints the stack trace, shows the network-error toast, then dismisses the dialog if
            // one was shown.
            t!!.printStackTrace()
            ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
            dialog?.dismissWithAnimation()
        }
    }
}
