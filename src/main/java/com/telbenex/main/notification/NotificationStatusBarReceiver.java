/*
 * Turns notification button broadcasts into PlaybackService commands. A broadcast that has a
 * non-empty action is dispatched on its "extra" string, and each of the four recognized values
 * starts the service with that same string as its action. Play/pause is forwarded only while
 * PlayerManager holds a player.
 */
package com.telbenex.main.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telbenex.main.player.PlaybackService;

import unnamed.PlayerManager;

/**
 * <pre>
 *  广播接收器：状态栏 ：将广播意图交由PlaybackService处理
 * </pre>
 */
public class NotificationStatusBarReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationStatusBarRe";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action itself is never read, but it has to be present, so a broadcast without one is
        // dropped even if its extra is set.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        String extra = intent.getStringExtra("extra");
        if (TextUtils.equals(extra, "TYPE_NEXT")) {

            //下一首
            PlaybackService.startWithAction(context, "TYPE_NEXT");
            Log.d(TAG, "onReceive: 下一首");


        } else if (TextUtils.equals(extra, "TYPE_PLAY_PAUSE")) {
            //暂停与播放

            if (PlayerManager.getInstance().getPlayer() != null) {


                if (PlayerManager.getInstance().getPlayer().isPlaying()) {
                    Log.d(TAG, "onReceive: 暂停");
                } else {
                    Log.d(TAG, "onReceive: 播放");
                }


                PlaybackService.startWithAction(context, "TYPE_PLAY_PAUSE");

            }


        } else if (TextUtils.equals(extra, "TYPE_PREV")) {
            //上一首
            PlaybackService.startWithAction(context, "TYPE_PREV");
            Log.d(TAG, "onReceive: 上一首");

        } else if (TextUtils.equals(extra, "TYPE_CLOSE")) {
            //关闭状态栏
            PlaybackService.startWithAction(context, "TYPE_CLOSE");
            Log.d(TAG, "onReceive: 关闭");

        }
    }
}
