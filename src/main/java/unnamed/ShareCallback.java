/*
 * One-method callback taking a share Context and a ShareStateListener.
 */
package unnamed;

import android.content.Context;

/**
 * 分享回调
 */

public interface ShareCallback {

    void onReady(Context shareContext, ShareStateListener listener);
}
