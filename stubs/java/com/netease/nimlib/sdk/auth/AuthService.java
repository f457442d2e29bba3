package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;

/**
 * Stand-in for the NetEase NIM SDK's AuthService (no NetEase server): login succeeds when the token
 * is the one the account was created with, else fails with 302, and remembers the account.
 */
public interface AuthService {

    InvocationFuture<LoginInfo> login(LoginInfo info);
}
