package com.netease.nimlib.sdk.uinfo.model;

/** Stand-in for the NetEase NIM SDK's NimUserInfo: an IM account's profile name and avatar. */
public interface NimUserInfo {

    String getAccount();

    String getName();

    String getAvatar();
}
