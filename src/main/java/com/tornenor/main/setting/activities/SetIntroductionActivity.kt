/*
 * Screen for editing a free-text introduction. The text from the PrefKeys.introduction extra
 * prefills the input, and leaving by the back icon, the system back button or confirm hands the
 * current text back under the "introduction" key. Result code 1 is Activity.RESULT_FIRST_USER
 * rather than RESULT_OK, so the caller has to test for 1.
 */
package com.tornenor.main.setting.activities

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.TextView
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import kotlinx.android.synthetic.main.activity_set_introduction.*
import unnamed.ActivityBarHelper
import unnamed.PrefKeys

class SetIntroductionActivity : BaseActivity() {
    private val layoutId = R.layout.activity_set_introduction

    override fun getLayoutId(): Int = layoutId

    override fun initData() {
        presenter = ActivityBarHelper.of(this)
        presenter!!.setTranslucent(true)!!.setup()

        //初始化toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        (findViewById<TextView>(R.id.toolbar_title)).text = resources.getString(R.string.str_introduction)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_grey_back)
        // Repeats the result step of onBackPressed but ends with finish(), so the edited text is
        // returned when the back icon is used as well.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            val intent = Intent()
            intent.putExtra("introduction", input.text.toString())
            this@SetIntroductionActivity.setResult(1, intent)
            hideKeyboard()
            finish()
        }

        // Confirm reuses onBackPressed, so it returns the same result as pressing back.
        confirm.setOnClickListener {
            onBackPressed()
        }

        val introduction = intent.getStringExtra(PrefKeys.introduction)
        if (!TextUtils.isEmpty(introduction)) {
            input.setText(introduction, TextView.BufferType.EDITABLE)
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("introduction", input.text.toString())
        this@SetIntroductionActivity.setResult(1, intent)
        hideKeyboard()
        super.onBackPressed()
    }
}
