package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

/** Stand-in for the NetEase NIM SDK's MsgAttachmentParser: rebuilds a custom attachment from its JSON. */
public interface MsgAttachmentParser extends Serializable {

    MsgAttachment parse(String json);
}
