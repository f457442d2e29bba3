/*
 * Runs the feedback screen: `initData` styles the status bar and toolbar and wires the confirm
 * button to `submitFeedback`. `submitFeedback` checks the typed text, then sends the session token
 * and the text through the Retrofit `SettingService`. It subscribes on a new thread and observes
 * on the main thread. The `progressDialog` field is created before the request, and either
 * callback cancels it and clears it to null. A reply with code 201 closes the screen; any other
 * reply, or an error, leaves the screen open with a toast.
 */
package com.tornenor.main.setting.activities

import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast

import cn.pedant.SweetAlert.SweetProgressDialog

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.setting.services.SettingService

import java.util.TreeMap

import kotlinx.android.synthetic.main.activity_feed_back.*

import rx.schedulers.Schedulers

import unnamed.ActivityBarHelper
import unnamed.ApiClient
import unnamed.DialogUtils
import unnamed.CommonUtils
import unnamed.UserSessionManager
import rx.android.schedulers.AndroidSchedulers

class FeedBackActivity : BaseActivity() {

    private val layoutId: Int = R.layout.activity_feed_back
    var progressDialog: SweetProgressDialog? = null

    override fun getLayoutId(): Int = this.layoutId

    override fun initData() {

        this.presenter = ActivityBarHelper.of(this)
        this.presenter!!.setLightStatusBar(true)!!.setup()

        /* 初始化toolbar */
        this.setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))
        val toolbarTitle = this.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.white))
        this.findViewById<TextView>(R.id.toolbar_title).text = getResources().getString(R.string.str_setting_feedback)
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        // The keyboard is hidden before `finish` so it does not stay open after the screen closes.
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            hideKeyboard()
            finish()
        }

        confirm.setOnClickListener { submitFeedback() }
    }

    private fun submitFeedback() {
        val content = input.text.toString()
        // Empty or whitespace-only text, such as "  \n", only dismisses the keyboard: no toast is
        // shown and nothing is sent.
        if (TextUtils.isEmpty(content) || isBlank(content)) {
            hideKeyboard()
        } else if (CommonUtils.getTextWidth(content) < 3) {
            Toast.makeText(this, "反馈内容最少为3个字符", Toast.LENGTH_SHORT).show()
        } else {
            progressDialog = DialogUtils.createProgressDialog(this)
            // `TreeMap` keeps keys sorted, so "feedback_content" always comes before "token" when
            // the map is iterated.
            val dataJsonSource = TreeMap<String, String>()
            dataJsonSource["token"] = UserSessionManager.getToken()
            dataJsonSource["feedback_content"] = content
            val service = ApiClient.createRetrofit().create(SettingService::class.java)
            // Both callbacks run on the main thread, which is why they can cancel the dialog and
            // show toasts directly.
            service.feedback(dataJsonSource)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ typedResponse ->
                        progressDialog?.cancel()
                        progressDialog = null
                        // Only code 201 counts as success and closes the screen. Any other code
                        // shows the server message and keeps the typed text so the user can retry.
                        if (typedResponse.code == 201) {
                            showMessageAndFinish(typedResponse.msg)
                        } else {
                            Toast.makeText(this, typedResponse.msg, Toast.LENGTH_SHORT).show()
                        }
                    }, { throwable ->
                        progressDialog?.cancel()
                        progressDialog = null
                        Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show()
                    })
        }
    }

    /**
     * Treats null, empty and whitespace-only (space, tab, CR, LF) text as blank.
     */
    fun isBlank(str: String?): Boolean {
        if (str == null || "" == str) {
            return true
        }
        // The scan stops at the first character that is not space, tab, CR or LF. For example, "
        // a" returns false at index 1.
        for (i in 0 until str.length) {
            val c = str[i]
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false
            }
        }
        return true
    }

    private fun showMessageAndFinish(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        hideKeyboard()
        this.finish()
    }
}
