/*
 * Shows the screenshot passed in the intent and, as soon as it opens, reports a video share to the
 * server with platform "album". Each platform button reports a share for that platform and shows a
 * matching message. The message's upload button opens the related app, or shows a toast if that
 * app is not installed. The buttons also get GrowingIO view IDs.
 */
package com.tornenor.main.share.activities

import android.view.View
import android.widget.Toast

import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.share.services.ShareService

import java.util.TreeMap

import kotlinx.android.synthetic.main.activity_result_share.*

import rx.schedulers.Schedulers

import unnamed.ApiClient
import unnamed.MediaCache
import unnamed.MusicItem
import unnamed.PrefKeys
import unnamed.ThirdPartyAppUtils
import unnamed.UserSessionManager
import rx.android.schedulers.AndroidSchedulers

class ResultShareActivity : BaseActivity() {

    private val layoutId = R.layout.activity_result_share

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun initData() {

        val music = intent.getSerializableExtra(PrefKeys.musicInfo) as MusicItem
        val path = intent.getStringExtra(PrefKeys.musicScreenshot)

        val bitmap = MediaCache.decodeBitmap(path)
        image.setImageBitmap(bitmap)


        // Sent on every opening of the screen, before the user picks any platform.
        shareVideo(music, "album")

        GrowingIO.setViewID(wechat, "share_video_to_wechat_tag")
        GrowingIO.setViewID(wechat_timeline, "share_video_to_moment_tag")
        GrowingIO.setViewID(qq, "share_video_to_qq_tag")
        GrowingIO.setViewID(qq_timeline, "share_video_to_qzone_tag")
        GrowingIO.setViewID(weibo, "share_video_to_weibo_tag")


        back.setOnClickListener { finish() }
        // The report goes out when the button is pressed, whether or not the app is opened later.
        weibo.setOnClickListener {
            shareVideo(music, "weibo")
            updateShareMessage("weibo")
        }
        wechat.setOnClickListener {
            shareVideo(music, "wechat")
            updateShareMessage("wechat")
        }
        wechat_timeline.setOnClickListener {
            shareVideo(music, "wechat_timeline")
            updateShareMessage("wechat_timeline")
        }
        qq.setOnClickListener {
            shareVideo(music, "qq")
            updateShareMessage("qq")
        }
        qq_timeline.setOnClickListener {
            shareVideo(music, "qq_timeline")
            updateShareMessage("qq_timeline")
        }


    }

    /**
     * Each call replaces the upload button's listener, so the last platform chosen decides which
     * app opens. An unrecognised string keeps the old message text but still shows the container.
     */
    private fun updateShareMessage(string: String) {
        when (string) {
            "weibo" -> message.setText(R.string.share_weibo)
            "wechat" -> message.setText(R.string.share_wechat)
            "wechat_timeline" -> message.setText(R.string.share_wechat_timeline)
            "qq" -> message.setText(R.string.share_qq)
            "qq_timeline" -> message.setText(R.string.share_qq_timeline)
        }
        message_container.visibility = View.VISIBLE

        upload.setOnClickListener {
            // Both WeChat targets open the same app, as do both QQ targets; only the message text
            // tells them apart.
            when (string) {
                "weibo" -> openWeiboApp()
                "wechat" -> openWeChatApp()
                "wechat_timeline" -> openWeChatApp()
                "qq" -> openQQApp()
                "qq_timeline" -> openQQApp()
            }
            message_container.visibility = View.GONE
        }

    }

    private fun openWeChatApp() {
        if (ThirdPartyAppUtils.isWeChatInstalled(this)) {
            ThirdPartyAppUtils.openWeChat(this)
        } else {
            Toast.makeText(this, getString(R.string.str_result_share_no_weChat_tips), Toast.LENGTH_LONG).show()
        }
    }

    private fun openQQApp() {
        if (ThirdPartyAppUtils.isQQInstalled(this)) {
            ThirdPartyAppUtils.openQQ(this)
        } else {
            Toast.makeText(this, getString(R.string.str_result_share_no_QQ_tips), Toast.LENGTH_LONG).show()
        }
    }

    private fun openWeiboApp() {
        if (ThirdPartyAppUtils.isWeiboInstalled(this)) {
            ThirdPartyAppUtils.openWeibo(this)
        } else {
            Toast.makeText(this, getString(R.string.str_result_share_no_weibo_tips), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The TreeMap orders the keys as platform, token, type, uni_id. The call runs on a new thread
     * and its result returns on the main thread. There, the shared callbacks receive the result or
     * error and take no action.
     */
    private fun shareVideo(item: MusicItem, platform: String) {
        val params = TreeMap<String, String>()
        params["token"] = UserSessionManager.getToken()
        params["uni_id"] = item.uniId
        params["platform"] = platform
        params["type"] = "video"

        ApiClient.createRetrofit().create(ShareService::class.java)
                .songShare(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ShareSuccessCallback.instance,
                        ShareErrorCallback.instance)
    }
}
