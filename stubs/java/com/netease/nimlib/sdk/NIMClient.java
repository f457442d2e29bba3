package com.netease.nimlib.sdk;

import com.netease.nimlib.local.LocalClient;

/**
 * Stand-in for the NetEase NIM SDK's NIMClient (the real SDK needs native libraries and NetEase's
 * servers): hands out the in-process services (AuthService, MsgService), which need no init.
 */
public class NIMClient {

    public static <T> T getService(Class<T> service) {
        if (!service.isInstance(LocalClient.INSTANCE)) {
            throw new IllegalArgumentException("no stand-in for " + service.getName());
        }
        return service.cast(LocalClient.INSTANCE);
    }
}
