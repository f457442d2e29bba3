/*
 * Runs once per process before any screen. It stores itself in the companion so getInstance can
 * hand it out, then sets up the file downloader. Next it registers the custom attachment parser,
 * push texts and message view holders with the IM SDK and UI kit. Last, it logs IM in again from
 * the saved preferences.
 */
package com.tornenor.main

import android.app.Application
import android.text.TextUtils
import com.liulishuo.filedownloader.FileDownloader
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgService
import uikit.NimUIKit
import uikit.attachs.CustomMsgAttachParser
import uikit.attachs.GameAttachment
import uikit.session.viewholder.game.MsgViewHolderGame
import uikit.session.viewholder.text.MsgViewHolderLeftText
import uikit.session.viewholder.text.MsgViewHolderRightText
import unnamed.AppContext
import unnamed.NimPushContentProvider
import unnamed.PreferenceHelper

/**
 * The app's Application. It keeps itself as the process-wide context that AppContext hands out,
 * sets up the downloader, gives the IM SDK the app's custom messages, their push texts and the
 * views that show them, and logs IM in again with the saved login.
 */
class TelbenexApplication : Application() {

    companion object {
        /**
         * Set at the top of onCreate; getInstance throws UninitializedPropertyAccessException if
         * it is called before the Application's onCreate has run.
         */
        private lateinit var instance: TelbenexApplication

        fun getInstance(): TelbenexApplication = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        FileDownloader.setup(this)
        NIMClient.getService(MsgService::class.java).registerCustomAttachmentParser(CustomMsgAttachParser())
        NimUIKit.setCustomPushContentProvider(NimPushContentProvider())
        NimUIKit.registerTextViewHolders(MsgViewHolderLeftText::class.java, MsgViewHolderRightText::class.java)
        // Messages whose attachment is a GameAttachment are drawn by MsgViewHolderGame instead of
        // the kit's default holder.
        NimUIKit.registerMsgItemViewHolder(GameAttachment::class.java, MsgViewHolderGame::class.java)
        loginSavedIm()
    }

    /** Logs IM in with the account and token the login screen saved, as NIM's SDK does at start. */
    private fun loginSavedIm() {
        val account = PreferenceHelper.getString(this, "im_account")
        val token = PreferenceHelper.getString(this, "im_token")
        // A null or empty account or token skips the login entirely, as on a fresh install with
        // nothing saved.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) return
        NIMClient.getService(AuthService::class.java).login(LoginInfo(account, token)).setCallback(object : RequestCallback<LoginInfo> {
            override fun onSuccess(param: LoginInfo?) {
                // On success both NimUIKit and AppContext learn the account, but AppContext keeps
                // it lower-cased, so "AbC" is stored as "abc".
                NimUIKit.setAccount(param?.account)
                AppContext.setAccount(param?.account?.toLowerCase())
            }

            // Failures and exceptions are ignored; the account then stays unset in NimUIKit and
            // AppContext.
            override fun onFailed(code: Int) {
            }

            override fun onException(exception: Throwable?) {
            }
        })
    }
}
