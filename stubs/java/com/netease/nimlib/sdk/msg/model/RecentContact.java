package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/** Stand-in for the NetEase NIM SDK's RecentContact: a session and its latest message. */
public interface RecentContact extends Serializable {

    String getContactId();

    /** The message text, else its push text, else "". */
    String getContent();

    long getTime();
}
