/*
 * Builds the signed-in user's profile screen: a header with name, badge, introduction and avatar,
 * plus recent, liked, downloaded and uploaded rows that each show up to three cover thumbnails.
 * refreshAll runs once from initData, and again on resume or when the fragment is shown, but only
 * after initData has set mContext. Recent and download rows are drawn straight from their
 * singleton caches. User info, liked songs and uploads are fetched on a new thread and handled on
 * the main thread, where each response updates its store and then redraws its part of the screen.
 */
package com.tornenor.main.main.fragment

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.support.v4.content.ContextCompat
import com.bumptech.glide.Glide
import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.liulishuo.filedownloader.FileDownloader
import com.tornenor.main.common.fragments.BaseFragment
import com.tornenor.main.login.LoginService
import com.tornenor.main.setting.activities.MineSubActivity
import com.tornenor.main.setting.activities.SettingActivity
import java.util.TreeMap
import kotlinx.android.synthetic.main.fragment_own.*
import rx.schedulers.Schedulers
import unnamed.ApiClient
import unnamed.DownloadManager
import unnamed.LikeListCache
import unnamed.RecentListCache
import unnamed.ScreenUtils
import unnamed.UploadListCache
import unnamed.UserAccount
import unnamed.MediaCache
import unnamed.PrefKeys
import unnamed.UserSessionManager
import unnamed.VerifiedBadgeSpan
import rx.android.schedulers.AndroidSchedulers

class OwnFragment : BaseFragment() {

    /**
     * Set only in initData, so a non-null value also marks that initData has already run.
     */
    private var mContext: Context? = null

    override fun getLayoutId(): Int = R.layout.fragment_own

    override fun initData() {

        mContext = context

        refreshAll()

        // Each call gives a view a fixed id for GrowingIO tracking.
        GrowingIO.setViewID(like, "my_collect_tag")

        GrowingIO.setViewID(download, "my_downloaded_tag")

        GrowingIO.setViewID(recent, "my_recent_played_tag")

        GrowingIO.setViewID(upload_line, "my_upload_tag")

        head.setOnClickListener {
            // The cast relies on mContext having been assigned at the start of initData.
            SettingActivity.start(mContext as Context)
        }

        like.setOnClickListener {
            context?.let {
                // The rows differ in the arguments they pass: 1 here, 4 for recent, 3 for download
                // and 2 for upload, and only recent passes false.
                MineSubActivity.start(it, 1, true)
            }

        }

        recent.setOnClickListener {
            context?.let {
                MineSubActivity.start(it, 4, false)
            }

        }

        download.setOnClickListener {
            context?.let {
                MineSubActivity.start(it, 3, true)
            }
        }

        upload.setOnClickListener {
            context?.let {
                MineSubActivity.start(it, 2, true)
            }

        }

    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh until initData has run, since refreshAll reads views and the context.
        if (mContext != null) {
            refreshAll()
        }

    }

    /**
     * The recent and download rows update at once, while user info, likes and uploads update later
     * in their network callbacks.
     */
    private fun refreshAll() {
        loadUserInfo()
        updateRecent()
        loadCollectSongs()
        loadUploadSongs()
        updateDownload()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && mContext != null) {
            refreshAll()
        }
    }

    private fun updateRecent() {

        // Synthetic view lookups give null when the fragment has no view, so the row is skipped
        // then.
        if (recent_num != null) {
            val recentManager = RecentListCache.getInstance()
            val recentList = recentManager.recents
            val length = recentList.size
            // The count shows the whole list even though only the first three covers are drawn.
            recent_num.text = length.toString()

            // Clearing first stops stale covers from staying visible when the list shrinks, e.g.
            // from 3 items to 1, which leaves slots two and three empty.
            clearImage(ic_recent_one)
            clearImage(ic_recent_two)
            clearImage(ic_recent_third)

            // Each slot loads only when the list reaches its index; a list of 2 fills slots one
            // and two.
            if (length >= 1) {
                loadCover(ic_recent_one,
                        recentList[0].coverImg.toString())
            }
            if (length >= 2) {
                loadCover(ic_recent_two,
                        recentList[1].coverImg.toString())
            }
            if (length >= 3) {
                loadCover(ic_recent_third,
                        recentList[2].coverImg.toString())
            }
        }
    }

    private fun updateDownload() {

        if (download_num != null) {
            val downloadManager = DownloadManager.getInstance()
            val downloadList = downloadManager.downloads
            val length = downloadList.size
            // Same pattern as updateRecent, but read from the download manager's list.
            download_num.text = length.toString()

            clearImage(ic_download_one)
            clearImage(ic_download_two)
            clearImage(ic_download_third)

            if (length >= 1) {
                loadCover(ic_download_one,
                        downloadList[0].coverImg.toString())
            }
            if (length >= 2) {
                loadCover(ic_download_two,
                        downloadList[1].coverImg.toString())
            }
            if (length >= 3) {
                loadCover(ic_download_third,
                        downloadList[2].coverImg.toString())
            }
        }
    }

    /**
     * Sets no count; like_num comes from collectCount in showUserInfo.
     */
    private fun updateLike() {

        if (recent_num != null) {
            val likeManager = LikeListCache.getInstance()
            val likeList = likeManager.likes
            val length = likeList.size

            clearImage(ic_like_one)
            clearImage(ic_like_two)
            clearImage(ic_like_third)

            if (length >= 1) {
                loadCover(ic_like_one,
                        likeList[0].coverImg.toString())
            }
            if (length >= 2) {
                loadCover(ic_like_two,
                        likeList[1].coverImg.toString())
            }
            if (length >= 3) {
                loadCover(ic_like_third,
                        likeList[2].coverImg.toString())
            }
        }
    }

    private fun updateUpload() {

        // The upload count is likewise written in showUserInfo from musicCount, not here.
        if (upload_num != null) {
            val uploadManager = UploadListCache.getInstance()
            val uploadList = uploadManager.uploads
            val length = uploadList.size

            clearImage(ic_upload_one)
            clearImage(ic_upload_two)
            clearImage(ic_upload_third)

            if (length >= 1) {
                loadCover(ic_upload_one,
                        uploadList[0].coverImg.toString())
            }
            if (length >= 2) {
                loadCover(ic_upload_two,
                        uploadList[1].coverImg.toString())
            }
            if (length >= 3) {
                loadCover(ic_upload_third,
                        uploadList[2].coverImg.toString())
            }
        }
    }

    /**
     * Decodes the file from the path given by MediaCache.getJpgPath when that path is non-empty
     * and decodes to a bitmap. Otherwise Glide loads the URL into the view, and a FileDownloader
     * task is started with the getJpgPath result as its target path.
     */
    private fun loadCover(iv: ImageView, coverUrl: String?) {
        val jpgPath = MediaCache.getJpgPath(coverUrl)
        if (TextUtils.isEmpty(jpgPath)) {
            Glide.with(this).load(coverUrl).into(iv)
            FileDownloader.getImpl().create(coverUrl)
                    .setPath(MediaCache.getJpgPath(coverUrl)).start()
        } else {
            // A null bitmap falls back to the same network path as an empty jpgPath.
            val bmp = MediaCache.decodeBitmap(jpgPath)
            if (bmp != null) {
                iv.setImageBitmap(bmp)
            } else {
                Glide.with(this).load(coverUrl).into(iv)
                FileDownloader.getImpl().create(coverUrl)
                        .setPath(MediaCache.getJpgPath(coverUrl)).start()
            }
        }
    }

    private fun clearImage(iv: ImageView) {
        // A null bitmap empties the ImageView.
        iv.setImageBitmap(null)
    }

    private fun loadUserInfo() {
        // TreeMap keeps the request parameters ordered by key.
        val params = TreeMap<String, Any>()
        params[PrefKeys.token] = UserSessionManager.getToken()

        val call = ApiClient.createRetrofit().create(LoginService::class.java)
            .userInfo(params)
        // The request runs on a new thread, and results come back on the main thread so the
        // callbacks can touch views.
        call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { userInfoResp ->
                            if (userInfoResp != null && 200 == userInfoResp.code
                                    && userInfoResp.data != null) {
                                // Storing the info before drawing lets the error branch redraw
                                // from it on a later failed refresh.
                                UserSessionManager.setUserInfo(userInfoResp.data!!)
                                showUserInfo(userInfoResp.data!!)
                            }
                        },
                        { error ->
                            if (UserSessionManager.getUserInfo() != null) {
                                showUserInfo(UserSessionManager.getUserInfo()!!)
                            }
                            error.printStackTrace()
                        }
                )
    }

    /**
     * 加载收藏列表
     */
    private fun loadCollectSongs() {
        val paramsMap = TreeMap<String, Any>()
        paramsMap[PrefKeys.token] = UserSessionManager.getToken()
        // Only page 0 is requested, so the row reflects just the first page of results.
        paramsMap[PrefKeys.page] = 0;

        val call = ApiClient.createRetrofit().create(LoginService::class.java)
                .collectSongs(paramsMap)
        call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { resp ->

                            if (resp != null && 200 == resp.code && resp.data != null) {
                                val data = resp.data
                                val musics = data!!.items
                                // The cache is replaced before updateLike, which reads the liked
                                // list back from LikeListCache.
                                LikeListCache.getInstance().replaceLikes(musics)
                                updateLike()
                            }
                        },
                        { error -> error.printStackTrace()
                            // On error, the row is redrawn from whatever the cache already holds.
                            updateLike()
                        }
                )
    }

    /**
     * 加载投稿列表
     */
    private fun loadUploadSongs() {
        val paramsMap = TreeMap<String, Any>()
        paramsMap[PrefKeys.token] = UserSessionManager.getToken()
        paramsMap[PrefKeys.page] = 0
        // Uses the previously stored user info, because loadUserInfo's response may not have
        // arrived yet. With no stored info, the safe call yields null, and toString turns it into
        // the text "null".
        paramsMap[PrefKeys.uid] = UserSessionManager.getUserInfo()?.uid.toString()

        val call = ApiClient.createRetrofit().create(LoginService::class.java)
                .getOnesUploadSongs(paramsMap)
        call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { resp ->

                            if (resp != null && 200 == resp.code && resp.data != null) {
                                val data = resp.data

                                val musics = data!!.items
                                // Same replace-then-redraw order as the likes request.
                                UploadListCache.getInstance().replaceUploads(musics)
                                updateUpload()
                            }
                        },
                        { error ->
                            error.printStackTrace()
                            // On error, the upload row is redrawn from the existing cache.
                            updateUpload()
                        }
                )
    }

    private fun showUserInfo(userInfo: UserAccount) {
        if (name != null) {
            // Assigning text replaces any earlier content, including a badge appended by a
            // previous call, so badges don't pile up on refresh.
            name.text = userInfo.nickname?.trim() ?: ""
            showVerifiedBadge(userInfo.verified)
            like_num.text = userInfo.collectCount.toString()
            // With no uploaded music, the upload row and upload_line are hidden; otherwise both
            // are shown with the count.
            if (userInfo.musicCount == 0) {
                upload.visibility = View.GONE
                upload_line.visibility = View.GONE
            } else {
                upload.visibility = View.VISIBLE
                upload_line.visibility = View.VISIBLE
                upload_num.text = userInfo.musicCount.toString()
            }

            introduction.text = userInfo.info?.introduction ?: ""

            // The avatar is loaded only when an image URL is present. It is sized to 75dp, shows a
            // 0.1-scale thumbnail first and is cropped to a circle.
            if (!TextUtils.isEmpty(userInfo.avatar?.image)) {
                Glide.with(head_img.context)
                        .load(userInfo.avatar?.image).override(ScreenUtils.dp2px(head_img.context, 75f)).thumbnail(0.1f).circleCrop().into(head_img)
            }
        }
    }

    private fun showVerifiedBadge(verified: Int) {
        // Only a value of exactly 1 adds the badge; any other value leaves the name plain.
        if (verified == 1) {
            val ssb = SpannableString(" ") // 注意：这里至少需要1个任意字符作为ImageSpan的占位符，不能为空字符串
            val drawable = ContextCompat.getDrawable(mContext!!, R.drawable.ic_v_avatar_large)
            // Moving the bounds down by 5px keeps the drawable's size; a 40x40 drawable gets the
            // rect (0,5,40,45).
            drawable!!.setBounds(0, 5, drawable.intrinsicWidth, drawable.intrinsicHeight + 5)
            // The span covers index 0 to 1, the single placeholder space. EXCLUSIVE_EXCLUSIVE
            // keeps text inserted at either edge out of the span.
            ssb.setSpan(VerifiedBadgeSpan(drawable, -100), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The plain space separates the nickname from the badge span appended next.
            name.append(" ")
            name.append(ssb)
        }
    }
}
