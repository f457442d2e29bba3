package com.netease.nimlib.sdk.msg.constant;

/** Stand-in for the NetEase NIM SDK's MsgTypeEnum: the kinds of message. */
public enum MsgTypeEnum {
    text, image, audio, video, location, file, avchat, custom
}
