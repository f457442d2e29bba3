/*
 * Loads the songs a user has liked into the inherited musics list, one page at a time. fetchMore
 * uses getUserId to choose between the own-collection request, which sends the token, and another
 * user's, which sends the token plus a uid. checkLoad restarts paging at page 0. Both requests
 * send the page from musics.pagination, and a reply with code 200 and data either moves that
 * number forward or, when it is missing or unchanged, marks loading finished. Page 0 replaces the
 * list and later pages append to it, and both success and failure clear the loading-more flag and
 * hide the loading view.
 */
package com.tornenor.main.setting.fragment

import android.os.Bundle
import com.tornenor.main.R
import com.tornenor.main.login.LoginService
import rx.schedulers.Schedulers
import rx.functions.Action1
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.PrefKeys
import unnamed.ToastUtils
import unnamed.UserSessionManager
import java.util.TreeMap

class CollectionRecyclerFragment : CommonRecyclerFragment() {
    /**
     * Resetting to page 0 makes the following fetch replace the list rather than append to it,
     * and paging starts over.
     */
    override fun checkLoad() {
        musics.pagination!!.nextPageNumber = 0
        // Clearing the finished flag first lets a restart load again after an earlier page had
        // marked the end.
        setLoadFinished(false)
        fetchMore()
    }

    override fun fetchMore() {
        // A non-blank userId loads that user's collection by uid, and a blank one loads the
        // session user's own collection by token alone.
        if (getUserId().isNotBlank()) {
            loadOtherCollection(getUserId())
        } else {
            loadOwnCollection()
        }
    }

    private fun loadOwnCollection() {
        val treeMap = TreeMap<String, Any>()
        treeMap[PrefKeys.token] = UserSessionManager.getToken()
        // The page is copied into treeMap when the request is built, so the callback can still see
        // which page was asked for after nextPageNumber has been advanced.
        treeMap[PrefKeys.page] = musics.pagination!!.nextPageNumber!!
        ApiClient.createRetrofit().create(LoginService::class.java)
            .collectSongs(treeMap)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action1 {
                if (it != null && 200 == it.code && it.data != null) {
                    val songs = it.data!!.items
                    val serverNextPageNumber = it.data!!.pagination!!.nextPageNumber
                    val localNextPageNumber = musics.pagination!!.nextPageNumber!!
                    // An unchanged or missing page number from the server means nothing more to
                    // load
                    if (serverNextPageNumber != null && localNextPageNumber != serverNextPageNumber) {
                        musics.pagination!!.nextPageNumber = serverNextPageNumber
                    } else {
                        setLoadFinished(true)
                    }
                    // The check uses the page that was sent, not the updated field. Requesting
                    // page 0 and getting nextPageNumber 1 back sets the field to 1 but still
                    // replaces the list, while a request for page 1 appends.
                    if (treeMap[PrefKeys.page] == 0) {
                        updateMusics(songs)
                    } else {
                        appendMusics(songs)
                    }
                }
                // This runs for any reply, including a non-200 code or null data, so the list
                // leaves its loading state even when nothing was added.
                setLoadingMore(false)
                hideLoading()
            },
                Action1 {
                    it.printStackTrace()
                    // A network failure leaves nextPageNumber and the finished flag unchanged, so
                    // the next fetch asks for the same page again.
                    setLoadingMore(false)
                    ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                    hideLoading()
                })
    }
    private fun loadOtherCollection(userId: String)
    {
        val treeMap = TreeMap<String, Any>()
        treeMap[PrefKeys.token] = UserSessionManager.getToken()
        // Same paging rules as loadOwnCollection, with uid added for another user's collection.
        treeMap[PrefKeys.page] = musics.pagination!!.nextPageNumber!!
        // The uid chooses whose collection otherCollectSongs returns, and the session token is
        // still sent with it.
        treeMap[PrefKeys.uid]=userId
        ApiClient.createRetrofit().create(LoginService::class.java)
            .otherCollectSongs(treeMap)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action1 {
                if (it != null && 200 == it.code && it.data != null) {
                    val songs = it.data!!.items
                    val serverNextPageNumber = it.data!!.pagination!!.nextPageNumber
                    val localNextPageNumber = musics.pagination!!.nextPageNumber!!
                    if (serverNextPageNumber != null && localNextPageNumber != serverNextPageNumber) {
                        musics.pagination!!.nextPageNumber = serverNextPageNumber
                    } else {
                        setLoadFinished(true)
                    }
                    if (treeMap[PrefKeys.page] == 0) {
                        updateMusics(songs)
                    } else {
                        appendMusics(songs)
                    }
                }
                setLoadingMore(false)
                hideLoading()
            },
                Action1 {
                    it.printStackTrace()
                    setLoadingMore(false)
                    ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                    hideLoading()
                })

    }

    companion object {
        /**
         * The arguments are stored under PrefKeys keys. The viewType and sex values are not read
         * anywhere in this class.
         */
        fun newInstance(otherUserId: String, viewType: Int, sex: Int): CollectionRecyclerFragment {
            val fragment = CollectionRecyclerFragment()
            val bundle = Bundle()
            bundle.putString(PrefKeys.userId, otherUserId)
            bundle.putInt(PrefKeys.recyclerViewTypeKey, viewType)
            bundle.putInt(PrefKeys.userSex, sex)
            // 1 marks this list as the liked songs.
            bundle.putInt(PrefKeys.collectOrUploadKey, 1)
            fragment.arguments = bundle
            return fragment
        }
    }
}
