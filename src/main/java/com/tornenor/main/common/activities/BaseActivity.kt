package com.tornenor.main.common.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Every screen's base: it shows getLayoutId() and then runs initData().
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
    }
}
