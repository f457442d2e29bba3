package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

/** Stand-in for the NetEase NIM SDK's MsgAttachment: an attachment that serialises itself. */
public interface MsgAttachment extends Serializable {

    String toJson(boolean send);
}
