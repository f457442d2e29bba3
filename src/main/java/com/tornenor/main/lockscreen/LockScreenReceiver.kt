/*
 * Reacts to screen and lock-screen broadcasts. On screen off it asks the playback service to show
 * the lock screen; on screen on it disables the system keyguard, and both steps run only when
 * ScreenUtils reports the lock screen enabled or allowed. The LOCK_SCREEN action sent by
 * LockScreenActivity makes the service update its locked state.
 */
package com.tornenor.main.lockscreen

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.AppHelper
import unnamed.ScreenUtils

class LockScreenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action maps to the empty string and falls through to the no-op branch.
        when (intent?.action ?: "") {
            Intent.ACTION_SCREEN_OFF -> {
                if (ScreenUtils.isLockScreenEnabled() || ScreenUtils.isLockScreenAllowed()) {
                    val service = AppHelper.get().playService
                    service?.showLockScreen()
                }
            }
            Intent.ACTION_SCREEN_ON -> {
                if (ScreenUtils.isLockScreenEnabled() || ScreenUtils.isLockScreenAllowed()) {
                    val keyguardManager = context?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    val keyguardLock = keyguardManager.newKeyguardLock("keyguard")
                    keyguardLock.disableKeyguard()
                }
            }
            "LOCK_SCREEN" -> {
                val service = AppHelper.get().playService
                service?.updateScreenLocked()
            }
            else -> {}
        }
    }
}
