/*
 * Base for the app's screens. onCreate sets the subclass's layout and only then calls initData, so
 * initData can already find its views. Helpers swap fragments, hide the keyboard and open the
 * gallery picker. A presenter that a screen sets is destroyed in onDestroy.
 */
package com.tornenor.main.common.activities

import android.content.Intent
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
        // commitAllowingStateLoss lets the swap go through even after the state has been saved,
        // where commit would throw; the change may then be lost if the activity is restored.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }

    fun hideKeyboard() {
        // Does nothing when no view has focus.
        currentFocus?.let { KeyboardUtils.hideKeyboard(it) }
    }

    override fun onDestroy() {
        // The helper is destroyed before the activity's own teardown runs.
        presenter?.destroy()
        super.onDestroy()
    }

    /** The request code under which openImagePicker's pick comes back to onActivityResult. */
    val imageRequestCode = 0x1a7

    /** Lets the user pick a picture from the gallery; its Uri comes back as the result's data. */
    fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, imageRequestCode)
    }
}
