/*
 * Lets the user send a report about another user, whose id arrives as the intent extra that launch
 * puts in. Tapping confirm trims the input, rejects an empty reason with a toast, and otherwise
 * hands the id and reason to postReport. postReport sends the user to login when no session loads.
 * Otherwise it shows a progress dialog, builds a sorted parameter map and posts it off the main
 * thread, closing the screen only when the reply code is 201.
 */
package com.tornenor.main.setting.activities

import android.content.Context
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.login.LoginActivity
import com.tornenor.main.login.LoginService
import kotlinx.android.synthetic.main.activity_set_report.*
import rx.schedulers.Schedulers
import unnamed.ActivityBarHelper
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import unnamed.DialogUtils
import unnamed.PrefKeys
import unnamed.ToastUtils
import unnamed.UserSessionManager
import java.util.TreeMap

class SetReportActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_set_report

    override fun initData() {
        presenter = ActivityBarHelper.of(this)
        // The assertion makes a null result from setTranslucent throw rather than silently skip
        // setup.
        presenter!!.setTranslucent(true)!!
            .setup()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The built-in title is hidden because the title text goes into the custom toolbar_title
        // view instead.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        (findViewById<TextView>(R.id.toolbar_title)).text = resources.getString(R.string.str_report)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_grey_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v ->
            hideKeyboard()
            finish()
        }

        confirm.setOnClickListener { v ->
            val text = input.text.toString().trim()
            if (text.isEmpty()) {
                ToastUtils.showToastResource(R.string.str_tips_report_reason_do_not_be_empty)
            } else {
                // A missing extra becomes an empty string, which postReport then leaves out of the
                // request rather than sending a blank uid.
                val otherUserId = intent.getStringExtra(PrefKeys.userId) ?: ""
                postReport(otherUserId, text)
            }
        }
    }

    private fun postReport(uid: String, reason: String) {
        val loggedIn = UserSessionManager.loadSession()
        if (!loggedIn) {
            // Without a session nothing is sent, so the user has to tap confirm again after
            // logging in.
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            // The dialog is dismissed in both the success and the error callback, so every
            // finished request closes it.
            val dialog = DialogUtils.createProgressDialog(this)
            val treeMap = TreeMap<String, Any>()
            val token = UserSessionManager.getToken()
            // A blank token or uid is left out of the map rather than sent empty, while the reason
            // is always included.
            if (token.isNotBlank()) {
                treeMap.set(PrefKeys.token, token)
            }
            if (uid.isNotBlank()) {
                treeMap.set(PrefKeys.uid, uid)
            }
            treeMap.set(PrefKeys.informContentKey, reason)
            ApiClient.createRetrofit().create(LoginService::class.java)
                .createInform(treeMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 {
                    // 201 means the report was accepted
                    if (it.code == 201) {
                        ToastUtils.showToastResource(R.string.str_tips_report_success)
                        // Any code other than 201 only dismisses the dialog, leaving the screen
                        // open with no message.
                        finish()
                    }
                    dialog.dismissWithAnimation()
                },
                    Action1 {
                        it.printStackTrace()
                        ToastUtils.showToastResource(R.string.str_tips_action_error_by_network)
                        dialog.dismissWithAnimation()
                    }
                )
        }
    }

    companion object {
        /**
         * The uid is stored under PrefKeys.userId, the same key the confirm handler reads back.
         */
        fun launch(context: Context, uid: String) {
            val intent = Intent(context, SetReportActivity::class.java)
            intent.putExtra(PrefKeys.userId, uid)
            context.startActivity(intent)
        }
    }
}
