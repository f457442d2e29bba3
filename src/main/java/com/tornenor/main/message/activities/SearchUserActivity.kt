/*
 * Lets the user search other users by name and lists the results. initData wires the cancel and
 * search buttons, the Enter key and a text watcher, and sets up the list. search checks and
 * de-duplicates the typed text, then searchUser sends it with the session token and fills the
 * adapter on the main thread. lastKeyword and progressDialog are shared between these steps and
 * the request callbacks.
 */
package com.tornenor.main.message.activities

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View

import cn.pedant.SweetAlert.SweetProgressDialog

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.message.service.SearchService

import java.util.TreeMap

import kotlinx.android.synthetic.main.activity_search_user.*

import rx.schedulers.Schedulers

import uikit.common.util.string.StringUtil

import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.CommentItemAnimator
import unnamed.DialogUtils
import unnamed.KeyboardUtils
import unnamed.PrefKeys
import unnamed.SearchResultAdapter
import unnamed.UserSessionManager
import unnamed.showToast
import unnamed.showToastResource

class SearchUserActivity: BaseActivity() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, SearchUserActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_search_user

    private val adapter = SearchResultAdapter()

    /**
     * Trimmed text of the last sent search, or empty when none counts; search compares against it
     * to skip repeats.
     */
    private var lastKeyword: String = ""

    /**
     * Replaced on each sent search and dismissed by whichever request callback runs.
     */
    private var progressDialog: SweetProgressDialog? = null

    override fun initData() {
        btnCancel.setOnClickListener {
            KeyboardUtils.hideKeyboard(edtUserName)
            finish()
        }
        btnSearch.setOnClickListener {
            search()
        }
        edtUserName.setOnKeyListener { _, keyCode, keyEvent ->
            var processed = false
            // Only the key-up of Enter searches, so one press sends one request rather than one
            // for each of the down and up events; returning true consumes it.
            if (keyEvent.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                search()
                processed = true
            }
            processed
        }
        // 编辑器文字变化监听,检查用户输入
        edtUserName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (edtUserName!=null) {
                    edtUserName.removeTextChangedListener(this)
                    // Any input hides shareView; empty input shows it again and clears old
                    // results, so the same name can be searched again.
                    if (StringUtil.counterChars(s.toString()) > 0) {
                        shareView.visibility = View.GONE
                    }else {
                        shareView.visibility = View.VISIBLE
                        adapter.clearItems()
                        adapter.notifyDataSetChanged()
                        lastKeyword = ""
                    }
                    edtUserName.addTextChangedListener(this)
                }
            }

        })
        // 初始化列表
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = CommentItemAnimator()

        KeyboardUtils.showKeyboard(edtUserName, true)
    }

    private fun search() {
        // Trimmed, so "  bob " and "bob" count as the same keyword below.
        val str = edtUserName.text.toString().trim()
        if (str.isBlank()) {
            // 如果没输入,则不搜索
            showToastResource(R.string.str_tips_user_nick_name_do_not_be_empty)
            return
        }
        // Same trimmed text as the last search is skipped. lastKeyword is set before the request
        // returns, so after an empty result the same text is not sent again until it changes; a
        // network error or a cleared field forgets it.
        if (lastKeyword==str)
            return
        lastKeyword=str
        progressDialog = DialogUtils.createProgressDialog(this)
        searchUser(str)
    }

    private fun searchUser(str: String) {

        // TreeMap keeps the two parameters ordered by key.
        val parameters = TreeMap<String, String>()
        parameters[PrefKeys.token]=UserSessionManager.getToken()
        parameters[PrefKeys.userNameKey]=str

        // Runs the request on a new thread and delivers both callbacks on the main thread, where
        // the adapter and views may be touched.
        ApiClient.createRetrofit().create(SearchService::class.java).searchUser(parameters)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Success is judged by the code in the response body; any other code shows the
                    // server message and leaves the current results in place.
                    if (it.code==200) {
                        // If data or items is null, nothing changes and no toast is shown.
                        it.data?.items?.let {items->
                            if (items.isNotEmpty()) {
                                adapter.replaceItems(items)
                            }else {
                                // An empty result clears older results and tells the user so.
                                adapter.clearItems()
                                showToastResource(R.string.str_tips_sorry_search_result_be_empty)
                            }
                        }
                    }else{
                        showToast(it.msg)
                    }
                    // Both callbacks finish the same way: the dialog is dismissed, the keyboard is
                    // hidden and the field loses focus.
                    progressDialog?.dismissWithAnimation()

                    KeyboardUtils.hideKeyboard(edtUserName)
                    edtUserName.clearFocus()
                },{
                    it.printStackTrace()
                    // Any error, not only a network one, resets the keyword and shows the
                    // network-error tip.
                    lastKeyword = ""
                    showToastResource(R.string.str_tips_action_error_by_network)
                    progressDialog?.dismissWithAnimation()

                    KeyboardUtils.hideKeyboard(edtUserName)
                    edtUserName.clearFocus()
                })
    }

}
