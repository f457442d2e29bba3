package uikit.cache;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.local.LocalClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

/**
 * Stand-in for NIM UIKit's NimUserInfoCache: the profiles are those NetEase's server keeps (the
 * NIM stand-in, LocalClient); an account it doesn't know gives null, and getUserInfoFromRemote()
 * calls back on the main thread, onFailed(404) for such an account.
 */
public final class NimUserInfoCache {
    private static final NimUserInfoCache INSTANCE = new NimUserInfoCache();

    public static NimUserInfoCache getInstance() {
        return INSTANCE;
    }

    public NimUserInfo getUserInfo(String account) {
        return LocalClient.INSTANCE.getUserInfo(account);
    }

    /**
     * Nothing remote is asked: this is getUserInfo's local lookup, posted to the main thread,
     * where the UIKit queries NetEase's server.
     */
    public void getUserInfoFromRemote(final String account, final RequestCallback<NimUserInfo> callback) {
        if (callback == null) {
            return;
        }
        final NimUserInfo info = getUserInfo(account);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    callback.onSuccess(info);
                } else {
                    callback.onFailed(404);
                }
            }
        });
    }
}
