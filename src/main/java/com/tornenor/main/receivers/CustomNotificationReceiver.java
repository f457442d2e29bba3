/*
 * Logs custom notifications that arrive by broadcast, acting only on intents whose action matches
 * this app's own package-prefixed action.
 */
package com.tornenor.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.nimlib.sdk.msg.model.CustomNotification;

/**
 * 接收自定义消息广播
 */
public class CustomNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is built from the package name at runtime, so a package named a.b expects
        // a.b.ACTION.RECEIVE_CUSTOM_NOTIFICATION.
        String action = context.getPackageName() + ".ACTION.RECEIVE_CUSTOM_NOTIFICATION";

        if (action.equals(intent.getAction())) {


            CustomNotification notification = (CustomNotification) intent.getSerializableExtra("com.netease.nim.EXTRA.BROADCAST_MSG");
            Log.i("demo", "receive custom notification: " + notification.getContent() + " from :"
                    + notification.getSessionId() + "/" + notification.getSessionType());
            Log.e("test", "ok");
        }
    }
}
