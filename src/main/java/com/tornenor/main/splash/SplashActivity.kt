/*
 * Startup screen that starts the playback service and loads the user session. It then requests
 * settings with the session token and opens the main screen once the request ends, whether it
 * succeeds or fails. The launching intent may carry a notification payload. If that payload is a
 * list with exactly one element, the element is forwarded to the main screen under the same extra
 * key. The activity finishes right after launching, so it is not kept on the back stack.
 */
package com.tornenor.main.splash

import android.content.Intent
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.main.activities.MainActivity
import com.tornenor.main.setting.services.SettingService
import java.io.Serializable
import java.util.TreeMap
import rx.schedulers.Schedulers
import unnamed.ApiClient
import unnamed.PrefKeys
import unnamed.SettingStore
import rx.android.schedulers.AndroidSchedulers
import unnamed.UserSessionManager

class SplashActivity : BaseActivity() {
    private val layoutId = R.layout.activity_splash

    override fun getLayoutId() = layoutId

    private var notifyContent: Serializable? = null

    override fun initData() {
        notifyContent = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")
        // Setting the package makes this action resolve only inside this app, as the platform
        // requires when starting services.
        startService(Intent("com.tornenor.main.player.PlaybackService").also { intent ->
            intent.setPackage(packageName)
        })
        // Must run before the token is read below.
        UserSessionManager.loadSession()

        val params = TreeMap<String, String>().also {
            it[PrefKeys.token] = UserSessionManager.getToken()
        }
        ApiClient.createRetrofit()
            .create(SettingService::class.java)
            .setting(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only code 200 saves settings; any code continues to the app.
                if (it.code == 200) {
                    it.data?.let {
                        SettingStore.saveSetting(it)
                    }
                }
                openMainActivity()
            }, {
                openMainActivity()
                it.printStackTrace()
            })
    }

    private fun openMainActivity() {
        val intent = Intent(this@SplashActivity, MainActivity::class.java)
        if (notifyContent != null) {
            // For example, a one-item list forwards that item, while an empty or two-item list
            // forwards nothing.
            val content = notifyContent as ArrayList<*>
            if (content.size == 1) {
                intent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", content[0] as Serializable)
            }
        }
        startActivity(intent)
        finish()
    }

}
