package com.netease.nimlib.sdk;

/** Stand-in for the NetEase NIM SDK's InvocationFuture: the callback runs on the main thread. */
public interface InvocationFuture<T> {

    void setCallback(RequestCallback<T> callback);
}
