/*
 * Handles broadcast custom notifications from the NetEase IM SDK by logging the content, session
 * id and session type of each matching one.
 */
package com.telbenex.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.nimlib.sdk.msg.model.CustomNotification;

public class CustomNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The expected action is prefixed with this app's package name, so broadcasts with any
        // other action are ignored.
        String action = context.getPackageName() + ".ACTION.RECEIVE_CUSTOM_NOTIFICATION";

        if (action.equals(intent.getAction())) {
            CustomNotification notice = (CustomNotification) intent.getSerializableExtra("com.netease.nim.EXTRA.BROADCAST_MSG");
            Log.i("demo", "receive custom notification: " + notice.getContent() + " from :"
                    + notice.getSessionId() + "/" + notice.getSessionType());

            Log.e("test", "ok");
        }
    }
}
