/*
 * Startup screen that shows a loading icon and keeps any notification payload from the launching
 * intent. It then requests settings through SettingService on a new thread and handles the reply
 * on the main thread. Success and failure both lead to navigateToMain, which clears UserSession
 * and passes on the notification only when exactly one is present. It then opens MainActivity and
 * finishes the splash so it is not left on the back stack.
 */
package com.telbenex.main.splash

import android.content.Intent
import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import com.telbenex.main.main.activities.MainActivity
import com.telbenex.main.setting.services.SettingService
import rx.schedulers.Schedulers
import java.io.Serializable
import java.util.ArrayList
import java.util.TreeMap
import unnamed.ActivityUtils
import unnamed.ApiClient
import unnamed.SettingStore
import rx.android.schedulers.AndroidSchedulers
import unnamed.UserSession

class SplashActivity : BaseActivity() {

    private var notifyContent: Serializable? = null

    override fun getLayoutId() = R.layout.activity_splash

    override fun initData() {
        ActivityUtils.setLoadingIcon(this, R.mipmap.ic_login_loading)

        // Stored in a field because it is read only later, in navigateToMain, after the network
        // reply arrives.
        notifyContent = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")


        // The settings request is sent with no parameters.
        val params = TreeMap<String, String>()
        ApiClient.instance().create(SettingService::class.java)
                .setting(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    // Settings are saved only on 200; any code goes on to MainActivity.
                    if (response.code == 200) {
                        if (response.data != null) SettingStore.save(response.data)
                    }
                    navigateToMain()
                }, { e ->
                    navigateToMain()
                    // On failure the app navigates first and only then prints the stack trace.
                    e.printStackTrace()
                })
    }

    private fun navigateToMain() {
        // Both reply paths reach this, so session data is cleared on every pass through the
        // splash.
        UserSession.clear()
        val mainIntent = Intent(this, MainActivity::class.java)
        // 只有一条通知消息时才带上该消息
        if (notifyContent != null && (notifyContent as ArrayList<Any>).count() == 1) {
            // The single element is unwrapped from the list and sent as the extra; an empty list
            // or one with two or more items sends nothing.
            mainIntent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", (notifyContent as ArrayList<Any>)[0] as Serializable)
        }

        startActivity(mainIntent)
        finish()
    }
}
