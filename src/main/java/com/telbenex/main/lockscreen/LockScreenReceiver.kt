/*
 * Forwards screen-on, screen-off and LOCK_SCREEN broadcasts to PlaybackService as a start with the
 * same action; any other action does nothing.
 */
package com.telbenex.main.lockscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.telbenex.main.player.PlaybackService

class LockScreenReceiver() : BroadcastReceiver() {
    /**
     * 1.亮屏
     * 2.灭屏
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action becomes an empty string, which matches no branch.
        val action = intent?.action ?: ""
        when (action) {
            Intent.ACTION_SCREEN_ON -> {
                PlaybackService.startWithAction(context, Intent.ACTION_SCREEN_ON)
            }
            Intent.ACTION_SCREEN_OFF -> {
                PlaybackService.startWithAction(context, Intent.ACTION_SCREEN_OFF)
            }
            "LOCK_SCREEN" -> {
                PlaybackService.startWithAction(context, "LOCK_SCREEN")
            }
        }
    }
}
