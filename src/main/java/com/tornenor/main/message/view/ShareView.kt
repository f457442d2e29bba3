/*
 * A share panel with two buttons, one for a WeChat chat and one for WeChat Moments. Each tap loads
 * the configured share icon as a bitmap through Glide and, once it arrives, sends a webpage share
 * built from the app settings. The settings object is fetched once in the constructor and kept in
 * shareInfo for both buttons.
 */
package com.tornenor.main.message.view

import android.content.Context
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View

import com.tornenor.main.R

import kotlinx.android.synthetic.main.view_share.view.*

import unnamed.AppConfig
import unnamed.BitmapUtil
import com.bumptech.glide.Glide
import unnamed.SettingStore
import unnamed.ShareContent
import unnamed.ShareTarget
import unnamed.WeChatShare
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ShareView : ConstraintLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // The layout must be inflated into this view first, because the synthetic tvWeiChat and
        // tvWeiChatMoments lookups below resolve against it.
        inflatedView = View.inflate(context, R.layout.view_share, this)
        shareHelper = WeChatShare()
        //得到配置，定制分享时使用
        shareInfo = SettingStore.getSetting()!!
        tvWeiChat.setOnClickListener {
            // The share only happens inside onResourceReady, so if Glide cannot load the icon, the
            // tap sends nothing.
            Glide.with(context).asBitmap().load(shareInfo.appShareIcon).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // A chat share uses the title and the small title as its two text fields.
                    val shareContent = ShareContent(shareInfo.appShareLink, shareInfo.appShareTitle, shareInfo.appShareSmallTitle, "", ShareTarget.WE_CHAT)
                    WeChatShare().shareWebpage(context, shareContent, BitmapUtil.bitmapToThumb(resource))
                }
            })
        }
        tvWeiChatMoments.setOnClickListener {
            Glide.with(context).asBitmap().load(shareInfo.appShareIcon).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // A Moments share passes appShareContent for both text fields.
                    val shareContent = ShareContent(shareInfo.appShareLink, shareInfo.appShareContent, shareInfo.appShareContent, "", ShareTarget.WE_CHAT_MOMENT)
                    WeChatShare().shareWebpage(context, shareContent, BitmapUtil.bitmapToThumb(resource))
                }
            })
        }
    }

    private val inflatedView: View
    private val shareHelper: WeChatShare
    private val shareInfo: AppConfig
}
