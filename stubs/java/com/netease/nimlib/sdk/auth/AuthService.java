package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

/**
 * Stand-in for the NetEase NIM SDK's AuthService (no NetEase server): login succeeds when account
 * and token are both non-empty, else fails with 302, and remembers the account.
 */
public interface AuthService {

    AbortableFuture<LoginInfo> login(LoginInfo info);
}
