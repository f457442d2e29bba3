package com.netease.nimlib.sdk;

/** Stand-in for the NetEase NIM SDK's AbortableFuture: abort() drops a callback not yet run. */
public interface AbortableFuture<T> extends InvocationFuture<T> {

    boolean abort();
}
