/*
 * Builds share parameters from a MusicItem and sends them to QQ through one Tencent instance that
 * each helper creates lazily and keeps. Both methods fill a Bundle on the calling thread, then
 * post the shareToQQ call to the main handler. They differ in the req_type and cflag values, and
 * in whether a listener is passed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QqShareHelper {

    /**
     * Created on the first share call with that call's context and reused afterwards, even when
     * later calls pass another context.
     */
    private Tencent tencent;

    public void shareToQq(MusicItem musicItem, Context context) {

        if (tencent == null) {
            // Initialize tencent
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }

        // Final so the posted Runnable can still read the Bundle after this method has returned.
        final Bundle params = new Bundle();
        params.putInt("req_type", 2);
        params.putString("title", musicItem.getName());
        params.putString("summary", musicItem.getAuthor());
        params.putString("targetUrl", musicItem.getShareLink());
        params.putString("imageUrl", musicItem.getBgUrl());
        params.putString("audio_url", musicItem.getMusicUrl());
        params.putString("appName", "示例");
        params.putInt("cflag", 2);

        CommonUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The context must be an Activity; any other Context throws ClassCastException
                // here, on the main thread, after the method has already returned.
                tencent.shareToQQ((Activity) context, params, null);
            }
        });
    }


    public void shareToQqWithListener(MusicItem musicItem, Context context) {

        if (tencent == null) {
            // Initialize tencent
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", musicItem.getName());
        params.putString("summary", musicItem.getAuthor());
        params.putString("targetUrl", musicItem.getShareLink());
        params.putString("imageUrl", musicItem.getBgUrl());
        params.putString("appName", "示例");
        params.putInt("cflag", 2);
        // This replaces the value 2 put on the line above, so the request carries cflag 1.
        params.putInt("cflag", 1);

        CommonUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                tencent.shareToQQ((Activity) context, params, new IUiListener() {
                    @Override
                    public void onComplete(Object o) {

                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }


}
