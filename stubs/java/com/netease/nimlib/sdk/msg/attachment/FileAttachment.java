package com.netease.nimlib.sdk.msg.attachment;

/** Stand-in for the NetEase NIM SDK's FileAttachment: a file's local path, size, md5 and url. */
public abstract class FileAttachment implements MsgAttachment {
    protected String path;
    protected long size;
    protected String md5;
    protected String url;
}
