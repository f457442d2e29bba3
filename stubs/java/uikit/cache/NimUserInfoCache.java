package uikit.cache;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for NIM UIKit's NimUserInfoCache (no NetEase user-info server): register() records the
 * names that server would know; getUserInfoFromRemote() copies one into the cache that
 * getUserInfo() reads, calling back on the main thread (onFailed(404) for an unknown account).
 */
public final class NimUserInfoCache {
    private static final NimUserInfoCache INSTANCE = new NimUserInfoCache();

    private final Map<String, String> remote = new HashMap<>();
    private final Map<String, NimUserInfo> cache = new HashMap<>();

    public static NimUserInfoCache getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String account, String name) {
        remote.put(account, name);
    }

    public synchronized NimUserInfo getUserInfo(String account) {
        return cache.get(account);
    }

    public void getUserInfoFromRemote(final String account, final RequestCallback<NimUserInfo> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NimUserInfo info = fetch(account);
                if (callback == null) {
                    return;
                }
                if (info != null) {
                    callback.onSuccess(info);
                } else {
                    callback.onFailed(404);
                }
            }
        });
    }

    private synchronized NimUserInfo fetch(final String account) {
        final String name = remote.get(account);
        if (name == null) {
            return null;
        }
        NimUserInfo info = new NimUserInfo() {
            @Override
            public String getAccount() {
                return account;
            }

            @Override
            public String getName() {
                return name;
            }
        };
        cache.put(account, info);
        return info;
    }
}
