package com.tornenor.main.main.activities

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity

/**
 * The home screen: a tab host whose tabs are the home feed, discover and mine.
 */
class MainActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_main

    override fun initData() {
    }
}
