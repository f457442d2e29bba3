package com.tornenor.main

import android.app.Application
import com.liulishuo.filedownloader.FileDownloader
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import uikit.NimUIKit
import uikit.attachs.CustomMsgAttachParser
import uikit.attachs.GameAttachment
import uikit.session.viewholder.game.MsgViewHolderGame
import uikit.session.viewholder.text.MsgViewHolderLeftText
import uikit.session.viewholder.text.MsgViewHolderRightText
import unnamed.NimPushContentProvider

/**
 * The app's Application. It keeps itself as the process-wide context that AppContext hands out,
 * sets up the downloader, and gives the IM SDK the app's custom messages, their push texts and the
 * views that show them.
 */
class TelbenexApplication : Application() {

    companion object {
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
        NimUIKit.registerMsgItemViewHolder(GameAttachment::class.java, MsgViewHolderGame::class.java)
    }
}
