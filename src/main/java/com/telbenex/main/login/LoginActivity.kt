/*
 * Runs WeChat sign-in: a throttled tap starts WeChatAuthHelper, and its non-null result code is
 * posted to the server login endpoint. A 200 reply is saved to UserSession. Its IM account and
 * token then log in to the NIM client, and only success there opens MainActivity and finishes this
 * screen. One progress dialog, kept in progressDialog, spans both requests. A second throttled
 * button opens the agreement page in WebViewActivity, and the visitor entry is hidden.
 */
package com.telbenex.main.login

import android.content.Intent
import android.text.TextUtils
import android.view.View

import cn.pedant.SweetAlert.SweetProgressDialog

import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import com.telbenex.main.common.dtos.Response
import com.telbenex.main.main.activities.MainActivity
import com.telbenex.main.webview.WebViewActivity
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo

import java.util.TreeMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_login.*

import rx.schedulers.Schedulers
import uikit.NimUIKit

import rx.functions.Action1
import unnamed.ActivityUtils
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.AvatarUploadResult
import unnamed.BootSettingHolder
import unnamed.Constants
import unnamed.DialogHelper
import unnamed.ImAccount
import unnamed.PermissionUtils
import com.jakewharton.rxbinding.view.RxView
import unnamed.UserSession
import unnamed.WeChatAuthHelper
import unnamed.WeChatAuthResult

class LoginActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_login

    override fun initView() {
        ActivityUtils.setBackground(this,R.mipmap.ic_login_loading)
        // throttleFirst keeps only the first tap in each one-second window, so a double tap starts
        // a single auth flow.
        RxView.clicks(weChat)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(Action1<Any?> {
            val helper = WeChatAuthHelper(this@LoginActivity)
            // A null result is dropped, so no dialog is shown and no request is made.
            helper.setCallback({
                it?.let {
                    requestServerLogin(it)
                }
            })
            helper.start()
        })
        RxView.clicks(loginDeal)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(Action1<Any?> {
            val intent = Intent(this, WebViewActivity::class.java)
            // The agreement URL comes from the boot settings; when none is loaded the extra is
            // null.
            intent.putExtra(Constants.webUrlKey, BootSettingHolder.instance.get()?.url)
            this@LoginActivity.startActivity(intent)
        })
        visitor.setVisibility(View.GONE)
    }

    private fun requestServerLogin(result: WeChatAuthResult) {
        // Dismissed on request error, on a code other than 200, when IM account or token is
        // missing, on IM login failure or exception, or after IM login succeeds.
        progressDialog = DialogHelper.instance.createProgressDialog(this)
        // The WeChat code is the only body field, sent under the account key.
        val map = TreeMap<String, String>()
        map[Constants.accountKey] = result.code
        // The request runs on a new thread and the reply is handled on the main thread, where the
        // dialog and navigation are touched.
        ApiClient.instance.retrofit
                .create(LoginService::class.java)
                .login(map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<Response<AvatarUploadResult>> { it ->
                    fun handleLoginResponse(response: Response<AvatarUploadResult>) {
                        // Any code other than 200 dismisses the dialog and ends the flow here
                        // without navigating.
                        if (response.code == 200) {
                            val data = response.data
                            // The whole reply is saved first. Each token is then copied on its
                            // own, only when non-empty, so an empty value leaves the earlier
                            // stored one in place.
                            data?.let { UserSession.instance.save(it) }
                            if (!TextUtils.isEmpty(data?.imToken)) {
                                UserSession.instance.imToken = data?.imToken!!
                            }

                            if (!TextUtils.isEmpty(data?.refreshToken)) {
                                UserSession.instance.refreshToken = data?.refreshToken!!
                            }
                            // IM login needs both account and token. Without either, the dialog
                            // is dismissed and the flow stops without reaching MainActivity.
                            if (!TextUtils.isEmpty(data?.imAccount) && !TextUtils.isEmpty(data?.imToken)) {
                                // The IM token is stored as the access token too.
                                UserSession.instance.accessToken = data?.imToken!!
                                loginIm(response.data?.imAccount, response.data?.imToken)
                            } else {
                                progressDialog?.dismiss()
                            }

                        } else {
                            progressDialog?.dismiss()
                        }
                    }
                    handleLoginResponse(it)
                }, Action1<Throwable> { it ->
                    fun handleLoginError(e: Throwable?) {
                        progressDialog?.dismiss()
                    }
                    handleLoginError(it)
                })
    }

    /**
     * Readable from outside, assigned only here; null until the first login request.
     */
    var progressDialog: SweetProgressDialog? = null
        private set

    private fun loginIm(account: String?, token: String?) {
        val info = LoginInfo(account, token)
        NIMClient
                .getService(AuthService::class.java)
                .login(info)
                .setCallback(object : RequestCallback<LoginInfo> {
                    override fun onSuccess(loginInfo: LoginInfo?) {
                        handleImLoginSuccess(loginInfo)
                    }

                    override fun onFailed(code: Int) {
                        progressDialog?.dismiss()
                    }

                    override fun onException(exception: Throwable?) {
                        progressDialog?.dismiss()
                    }

                    fun handleImLoginSuccess(loginInfo: LoginInfo?) {
                        NimUIKit.setAccount(loginInfo?.account)
                        // ImAccount gets the account lowercased, while NimUIKit and the saved
                        // im_account value keep it as received.
                        ImAccount.setAccount(loginInfo?.account?.toLowerCase())
                        PermissionUtils.putString(this@LoginActivity, "im_token", loginInfo?.token)
                        PermissionUtils.putString(this@LoginActivity, "im_account", loginInfo?.account)
                        // MainActivity is started before the dialog is dismissed and this activity
                        // finishes.
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        this@LoginActivity.startActivity(intent)
                        progressDialog?.dismiss()
                        finish()
                    }
                })
    }

}
