/*
 * Loads one user's uploaded songs page by page into the list kept by CommonRecyclerFragment.
 * checkLoad resets paging and calls fetchMore, which picks the uid and calls loadUploads. The
 * request runs on a new thread, and its result is handled on the main thread. A good response
 * moves musics.pagination forward or ends paging, then replaces or extends the list. A failed
 * request only shows a toast. Both paths clear the loading state.
 */
package com.tornenor.main.setting.fragment

import android.os.Bundle
import com.tornenor.main.R
import com.tornenor.main.login.LoginService
import rx.schedulers.Schedulers
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import unnamed.MusicResponse
import unnamed.PrefKeys
import unnamed.TypedResponse
import unnamed.ToastUtils
import unnamed.UserSessionManager
import java.util.TreeMap

/**
 * 上传
 */
class UpLoadRecyclerFragment : CommonRecyclerFragment() {
    override fun checkLoad() {
        // Restarts at page 0, so the response replaces the list instead of appending, and paging
        // starts over.
        musics.pagination!!.nextPageNumber = 0
        setLoadFinished(false)
        fetchMore()
    }

    override fun fetchMore() {
        // A blank userId means the signed-in user's own uploads. Otherwise userId is sent
        // as the uid.
        if (getUserId().isBlank()) {
            loadUploads(UserSessionManager.getUserId())
        } else {
            loadUploads(getUserId())
        }
    }

    /**
     * The page sent is the stored next page number, which must already be set or the !! throws.
     */
    private fun loadUploads(userId: String) {
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = musics.pagination!!.nextPageNumber!!
        params[PrefKeys.uid] = userId
        ApiClient.createRetrofit()
                .create(LoginService::class.java)
                .getOnesUploadSongs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<TypedResponse<MusicResponse?>?> {
                    override fun call(response: TypedResponse<MusicResponse?>?) {
                        // A non-200 code or missing data leaves the list and the paging untouched,
                        // but the loading flags are still cleared below.
                        if (200 == response?.code && response.data != null) {
                            val musicResponse = response.data!!
                            val musics = musicResponse.items
                            val newPageNumber = musicResponse.pagination!!.nextPageNumber
                            val oldPageNumber = this@UpLoadRecyclerFragment.musics.pagination!!.nextPageNumber!!
                            // A changed next page is stored for the following call. An echo of the
                            // requested page, or none, ends paging, e.g. request 2 and receive 3 to
                            // continue, or receive 2 to finish.
                            if (newPageNumber != null && oldPageNumber != newPageNumber) {
                                this@UpLoadRecyclerFragment.musics.pagination!!.nextPageNumber = newPageNumber
                            } else {
                                setLoadFinished(true)
                            }
                            // Decided by the page that was sent, not the page returned: the first
                            // page replaces the old items and later pages are appended.
                            if (params[PrefKeys.page] == 0) {
                                updateMusics(musics)
                            } else {
                                appendMusics(musics)
                            }
                        }

                        setLoadingMore(false)
                        hideLoading()
                    }
                }, object : Action1<Throwable> {
                    // Paging is not marked finished and nextPageNumber is unchanged, so the next
                    // fetchMore asks for the same page again.
                    override fun call(t: Throwable) {
                        t.printStackTrace()
                        setLoadingMore(false)
                        ToastUtils.showToastResource(R.string.str_tips_get_music_list_error_by_network)
                        hideLoading()
                    }

                })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * viewType is stored under recyclerViewTypeKey; the value 2 under collectOrUploadKey
         * matches the upload case in SwitchRecyclerFragment.createFragment.
         */
        fun create(otherUserId: String, viewType: Int, sex: Int): UpLoadRecyclerFragment {
            val item: UpLoadRecyclerFragment = UpLoadRecyclerFragment()
            val bundle: Bundle = Bundle()
            bundle.putString(PrefKeys.userId, otherUserId)
            bundle.putInt(PrefKeys.recyclerViewTypeKey, viewType)
            bundle.putInt(PrefKeys.userSex, sex)
            bundle.putInt(PrefKeys.collectOrUploadKey, 2)
            item.arguments = bundle
            return item
        }
    }
}
