/*
 * Routes taps on the notification bar's playback buttons to the running playback service. The
 * string extra "extra" picks next, play/pause, previous or close, and each branch acts only when
 * AppHelper currently holds a service.
 */
package com.tornenor.main.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import unnamed.AppHelper;

/**
 * 通知栏功能按钮点击监听
 * 暂停,播放,上一首,下一首,关闭
 */

public class NotificationStatusBarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action is dropped before its extra is read, so a sender must set
        // some action as well as the extra.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        // A missing extra, or one matching none of the four values, falls through every branch and
        // does nothing.
        String extra = intent.getStringExtra("extra");
        if (TextUtils.equals(extra, "TYPE_NEXT")) {
            // PlaybackService registers itself with AppHelper in onCreate and clears it in
            // onDestroy, so taps outside that window are ignored.
            if (AppHelper.get().getPlayService() != null) {
                AppHelper.get().getPlayService().playNext();
            }
        } else if (TextUtils.equals(extra, "TYPE_PLAY_PAUSE")) {
            if (AppHelper.get().getPlayService() != null) {
                AppHelper.get().getPlayService().togglePlayPause();
            }
        } else if (TextUtils.equals(extra, "TYPE_PREV")) {
            if (AppHelper.get().getPlayService() != null) {
                AppHelper.get().getPlayService().playPrevious();
            }
        } else if (TextUtils.equals(extra, "TYPE_CLOSE")) {
            if (AppHelper.get().getPlayService() != null) {
                AppHelper.get().getPlayService().stopPlaybackService();
            }
        }
    }
}
