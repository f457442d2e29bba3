/*
 * Loads the URL passed under the PrefKeys.url extra into the layout's WebView; no further WebView
 * settings are applied here.
 */
package com.tornenor.main.webview

import android.webkit.WebView
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import unnamed.PrefKeys

/**
 * Shows the page at the `url` extra, such as the user agreement.
 */
class WebViewActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_web_view

    override fun initData() {
        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra(PrefKeys.url) ?: "")
    }
}
