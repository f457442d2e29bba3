/*
 * Runs a WeChat sign-in screen. A tap on the WeChat button shows a progress dialog and asks
 * wechatHelper for authorization. Its callback passes a non-empty code to requestServerLogin,
 * which posts the code to the server and stores the returned account in UserSessionManager. It
 * then logs into NIM with neteaseId and token, and only NIM success opens MainActivity. Failures
 * after authorization is requested dismiss the dialog and close the screen, and the paused and
 * resultReceived flags let onResume close it when the user comes back from WeChat with no result.
 */
package com.tornenor.main.login

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import cn.jpush.android.api.JPushInterface
import cn.pedant.SweetAlert.SweetProgressDialog
import com.flyco.roundview.RoundFrameLayout
import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.main.activities.MainActivity
import com.tornenor.main.webview.WebViewActivity
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.jakewharton.rxbinding.view.RxView
import rx.schedulers.Schedulers
import uikit.NimUIKit
import rx.android.schedulers.AndroidSchedulers
import unnamed.ApiClient
import unnamed.AppContext
import unnamed.DialogUtils
import unnamed.PreferenceHelper
import unnamed.PrefKeys
import unnamed.SettingStore
import unnamed.ToastUtils
import unnamed.UserAccount
import unnamed.UserSessionManager
import unnamed.WechatHelper
import unnamed.WechatLoginCallback
import unnamed.WechatLoginResult
import java.util.HashSet
import java.util.TreeMap
import java.util.concurrent.TimeUnit

class LoginActivity : BaseActivity() {
    /**
     * Created and registered in initData and unregistered in onDestroy; the private setter keeps
     * replacement inside this class.
     */
    var wechatHelper: WechatHelper? = null
        private set
    /**
     * Built on the first WeChat tap, so every dismiss uses a safe call in case no tap has happened
     * yet.
     */
    var progressDialog: SweetProgressDialog? = null
    /**
     * Set in onPause and cleared in onResume, so onResume can tell a return from another screen
     * apart from the first start.
     */
    private var paused: Boolean = false
    /**
     * Set by any non-null auth result and never reset.
     */
    var resultReceived: Boolean = false

    override fun getLayoutId() = R.layout.activity_login

    override fun initData() {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { onBackPressed() }

        wechatHelper = WechatHelper(this)
        wechatHelper?.register()
        wechatHelper?.setCallback(object : WechatLoginCallback {
            override fun onResult(result: WechatLoginResult?) {
                // A null result is ignored, so resultReceived stays false and onResume can still
                // close the screen.
                result?.run {
                    resultReceived = true
                    // Both parts are required: errorCode 0 with an empty code still takes the else
                    // branch and closes the screen.
                    if (this.errorCode == 0 && !TextUtils.isEmpty(this.code)) {
                        requestServerLogin(this)
                    } else {
                        progressDialog?.dismiss()
                        finish()
                    }
                }
            }
        })

        GrowingIO.setViewID(findViewById<RoundFrameLayout>(R.id.weChat), "login_tag")
        // throttleFirst passes only the first click in each one-second window, so a double tap
        // sends one auth request.
        RxView.clicks(findViewById<RoundFrameLayout>(R.id.weChat))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    if (progressDialog == null) {
                        progressDialog = DialogUtils.createProgressDialog(this)
                    } else {
                        // Later taps reuse the dialog built on the first tap and show it again.
                        progressDialog!!.show()
                    }
                    val weChat = wechatHelper
                    if (weChat != null && weChat.isWxInstalled()) {
                        weChat.sendAuth()
                    } else {
                        // Not-installed case dismisses the dialog and shows a message but leaves
                        // the screen open for another try.
                        progressDialog!!.dismiss()
                        ToastUtils.showToastResource(R.string.str_install_wx)
                    }
                }

        RxView.clicks(findViewById<ImageView>(R.id.loginDeal))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    val intent = Intent(this, WebViewActivity::class.java)
                    // The agreement URL comes from stored settings and is null when getSetting
                    // returns null.
                    intent.putExtra(PrefKeys.url, SettingStore.getSetting()?.userAgreement)
                    startActivity(intent)
                }

        val visitor = findViewById<FrameLayout>(R.id.visitor)
        visitor.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        wechatHelper?.unregister()
    }

    private fun requestServerLogin(result: WechatLoginResult) {
        val params = TreeMap<String, String?>()
        params[PrefKeys.code] = result.code
        // The body map holds only the authorization code, under PrefKeys.code.
        ApiClient.createRetrofit()
                .create(LoginService::class.java)
                .login(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only code 200 counts as success; any other code shows the server's msg and
                    // closes.
                    if (it.code == 200) {
                        val account: UserAccount? = it.data
                        if (account != null) {
                            UserSessionManager.setUserInfo(account)
                        }
                        // Token and uid are each stored only when non-empty, so an account missing
                        // one still has the other saved.
                        if (!TextUtils.isEmpty(account?.token)) {
                            UserSessionManager.setToken(account!!.token!!)
                        }
                        if (!TextUtils.isEmpty(account?.uid)) {
                            UserSessionManager.setUserId(account!!.uid!!)
                        }

                        // The NIM token saved is the same server token, and IM login needs both it
                        // and neteaseId. Without them the screen closes, as when IM login fails.
                        if (!TextUtils.isEmpty(account?.neteaseId) && !TextUtils.isEmpty(account?.token)) {
                            UserSessionManager.setNimToken(account!!.token!!)
                            loginIm(it.data?.neteaseId, it.data?.token)
                        } else {
                            progressDialog?.dismiss()
                            finish()
                        }
                        // A null account has already closed the screen above; the JPush steps need
                        // the account, so they stop here.
                        if (account == null) return@subscribe
                        // For example, uid "42" gives alias "jpush_42".
                        val alias = "jpush_" + account.uid
                        JPushInterface.setAlias(this@LoginActivity, 1001, alias)
                        val tags: MutableSet<String> = HashSet<String>()
                        // Only sex 1 maps to "man"; any other value, including a null info, maps
                        // to "woman".
                        tags.add(if (account.info?.sex == 1) "man" else "woman")
                        JPushInterface.setTags(this@LoginActivity, 1002, tags)
                        Log.e("jpush_", JPushInterface.getRegistrationID(this@LoginActivity))
                    } else {
                        progressDialog?.dismiss()
                        Toast.makeText(this@LoginActivity, it.msg, Toast.LENGTH_LONG).show()
                        finish()
                    }
                }, {
                    progressDialog?.dismiss()
                    finish()
                })
    }

    private fun loginIm(account: String?, token: String?) {
        // The NIM account is the server's neteaseId and the password is the server token.
        val loginInfo = LoginInfo(account, token)
        NIMClient.getService(AuthService::class.java).login(loginInfo).setCallback(object : RequestCallback<LoginInfo> {
            override fun onSuccess(param: LoginInfo?) {
                NimUIKit.setAccount(param?.account)
                // AppContext gets the account lowercased, while NimUIKit and the stored
                // "im_account" keep the original case.
                AppContext.setAccount(param?.account?.toLowerCase())
                PreferenceHelper.putString(this@LoginActivity, "im_token", param?.token)
                PreferenceHelper.putString(this@LoginActivity, "im_account", param?.account)
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                // MainActivity is started before this screen finishes, so the user lands there
                // rather than on the previous screen.
                startActivity(intent)
                progressDialog?.dismiss()
                finish()
            }

            override fun onFailed(code: Int) {
                // The try keeps an exception from dismiss from skipping finish.
                try {
                    progressDialog?.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                finish()
            }

            override fun onException(exception: Throwable?) {
                progressDialog?.dismiss()
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Checked only on a resume that follows a pause, so the first onResume after creation
        // never closes the screen.
        if (paused) {
            paused = false
            // Returning without an auth result while the dialog is still up means the user backed out of WeChat
            if (progressDialog?.isShowing == true && !resultReceived) {
                progressDialog?.dismiss()
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }
}
