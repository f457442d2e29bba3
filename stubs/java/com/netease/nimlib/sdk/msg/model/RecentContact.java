package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/** Stand-in for the NetEase NIM SDK's RecentContact: a session and its latest message. */
public interface RecentContact extends Serializable {

    String getContactId();

    SessionTypeEnum getSessionType();

    String getFromAccount();

    MsgTypeEnum getMsgType();

    /** The message text, else its push text, else "". */
    String getContent();

    long getTime();

    MsgAttachment getAttachment();
}
