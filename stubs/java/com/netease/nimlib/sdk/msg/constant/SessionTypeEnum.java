package com.netease.nimlib.sdk.msg.constant;

/** Stand-in for the NetEase NIM SDK's SessionTypeEnum: one-to-one or team sessions. */
public enum SessionTypeEnum {
    P2P(0), Team(1);

    private final int value;

    SessionTypeEnum(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
