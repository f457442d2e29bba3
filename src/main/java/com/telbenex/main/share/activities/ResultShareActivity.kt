/*
 * Shows the finished share image and offers two buttons that each record a share on the server and
 * then prompt the user to continue in WeChat. The music and image path arrive as Intent extras,
 * and the image is loaded and shown in setupViews. Both buttons follow the same path:
 * postSongShare fires an asynchronous request, a SweetAlert dialog explains the next step, and its
 * confirm button opens WeChat when installed or shows a toast otherwise.
 */
package com.telbenex.main.share.activities

import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import android.widget.Toast

import cn.pedant.SweetAlert.SweetAlertDialog

import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import com.telbenex.main.share.services.ShareService

import java.util.TreeMap

import kotlinx.android.synthetic.main.activity_result_share.*

import rx.schedulers.Schedulers

import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.BitmapUtils
import unnamed.Constants
import unnamed.Music
import unnamed.UserSession
import unnamed.WeChatUtils

/**
 * shows the created share image and lets the user share it to WeChat
 */

class ResultShareActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_result_share

    override fun setupViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.left_action).setVisibility(View.VISIBLE)
        toolbar.findViewById<TextView>(R.id.left_action).setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.left_action).setText(resources
                .getText(R.string.str_back))
        toolbar.findViewById<TextView>(R.id.left_action).setOnClickListener { finish() }
        toolbar.findViewById<TextView>(R.id.toolbar_title).setTextColor(
                ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.toolbar_title).setText(resources
                .getText(R.string.str_result_share_title))

        // The cast throws if the music extra is absent, so callers must always pass it along with
        // the image path.
        val music = intent.getSerializableExtra(Constants.musicKey()) as Music
        val filePath = intent.getStringExtra(Constants.imagePathKey())
        val bitmap = BitmapUtils.loadBitmap(filePath)
        image.setImageBitmap(bitmap)

        friend.setOnClickListener({
            // The share is recorded as soon as the button is tapped, before the user confirms the
            // dialog or WeChat is found.
            postSongShare(music)
            val dialog = SweetAlertDialog(this@ResultShareActivity)
            dialog.setTitleText(getString(R.string.str_tips))
                    .setContentText(getString(R.string.str_result_share_weChat_tips))
                    .setConfirmText(getString(R.string.str_ok))
                    .setConfirmClickListener {
                        // The dialog is dismissed in both branches, so confirming always closes it
                        // whether WeChat opened or not.
                        if (WeChatUtils.isInstalled(this@ResultShareActivity)) {
                            WeChatUtils.open(this@ResultShareActivity)
                            dialog.dismiss()
                        } else {
                            Toast.makeText(this@ResultShareActivity,
                                    getString(R.string.str_result_share_no_weChat_tips),
                                    Toast.LENGTH_LONG).show()
                            dialog.dismiss()
                        }
                    }
                    .show()})
        // Same flow as the friend button, with the same postSongShare call and dialog text.
        circle.setOnClickListener({
            postSongShare(music)
            val dialog = SweetAlertDialog(this@ResultShareActivity)
            dialog.setTitleText(getString(R.string.str_tips))
                    .setContentText(getString(R.string.str_result_share_weChat_tips))
                    .setConfirmText(getString(R.string.str_ok))
                    .setConfirmClickListener {
                        if (WeChatUtils.isInstalled(this@ResultShareActivity)) {
                            WeChatUtils.open(this@ResultShareActivity)
                            dialog.dismiss()
                        } else {
                            Toast.makeText(this@ResultShareActivity,
                                    getString(R.string.str_result_share_no_weChat_tips),
                                    Toast.LENGTH_LONG).show()
                            dialog.dismiss()
                        }
                    }
                    .show()})
    }
    /**
     * Sends token, uni_id and platform as a TreeMap, so the body keys go out in sorted order
     * (platform, token, uni_id).
     */
    private fun postSongShare(music: Music) {
        val param = TreeMap<String, String>()
        param.put("token", UserSession.token())
        param.put("uni_id", music.uniId().toString())
        param.put("platform", "wechat")
        val shareService = ApiClient.retrofit().create(ShareService::class.java)
        // The request runs on a new thread and results are delivered on the main thread; passing
        // an error action means failures reach SongShareErrorHandler instead of RxJava raising an
        // unhandled-error exception.
        shareService.songShare(param).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(SongShareSuccessHandler(), SongShareErrorHandler())
    }
}
