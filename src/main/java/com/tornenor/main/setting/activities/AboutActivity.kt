/*
 * Shows an about screen whose layout comes from getLayoutId, which BaseActivity uses. initData
 * then sets up the toolbar with a back arrow that finishes the activity, puts the app name in the
 * title and shows a fixed version label.
 */
package com.tornenor.main.setting.activities

import android.annotation.SuppressLint
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity

import kotlinx.android.synthetic.main.activity_about.*

import unnamed.PrefKeys

/**
 * 关于页面
 *
 */
class AboutActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_about

    /**
     * Suppresses the lint warning about concatenated text passed to setText, which the title line
     * does.
     */
    @SuppressLint("SetTextI18n")
    override fun initData() {

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Hides the built-in action-bar title so that only the custom toolbar_title TextView shows
        // one. The !! throws if no action bar was set.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).setText("关于" + PrefKeys.appName)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(View.OnClickListener {
            finish()
        })
        // The version text is a fixed literal and is not read from the installed package info.
        version.setText("版本号:1.0.9.3")
    }
}
