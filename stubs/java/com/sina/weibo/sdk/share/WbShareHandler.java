// Stand-in for the old (4.x) Weibo SDK's WbShareHandler (not served by any registry): the
// message's text and link go to an installed Weibo app as a plain ACTION_SEND; with no Weibo app
// nothing happens.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
        registered = true;
    }

    /**
     * clientOnly is ignored and imageObject is never sent: only the text and the link's actionUrl
     * reach the Weibo app, while the Weibo SDK also carries the image.
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!registered) return;
        StringBuilder text = new StringBuilder();
        if (message.textObject != null && message.textObject.text != null) text.append(message.textObject.text);
        if (message.mediaObject != null && message.mediaObject.actionUrl != null) {
            text.append(text.length() > 0 ? " " : "").append(message.mediaObject.actionUrl);
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(WEIBO_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
