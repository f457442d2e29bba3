package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

/**
 * Stand-in for the NetEase NIM SDK's MsgService (no NetEase server): messages are kept in memory
 * per session in this process.
 */
public interface MsgService {

    /** Stores the message; fails with 1 (offline) when no account is logged in. */
    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    /** Custom attachments of stored messages go through this parser (toJson(false), then parse). */
    void registerCustomAttachmentParser(MsgAttachmentParser parser);

    /** One entry per session, the newest first. */
    List<RecentContact> queryRecentContactsBlock();

    /** The session's messages, oldest first, skipping offset, at most limit. */
    InvocationFuture<List<IMMessage>> queryMessageList(String account, SessionTypeEnum sessionType, long offset, int limit);
}
