package com.tornenor.main.common.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import unnamed.ActivityBarHelper
import unnamed.KeyboardUtils

/**
 * Every screen's base: it shows getLayoutId() and then runs initData(). A screen may keep its
 * status-bar helper in presenter.
 */
abstract class BaseActivity : AppCompatActivity() {

    var presenter: ActivityBarHelper? = null

    abstract fun getLayoutId(): Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
    }

    fun replaceFragment(containerId: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }

    fun hideKeyboard() {
        currentFocus?.let { KeyboardUtils.hideKeyboard(it) }
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }
}
