/*
 * Shows the about screen: it fills the version text, makes the logo layout visible, and sets up a
 * toolbar with a white title whose back icon closes the screen. BaseActivity gets the layout
 * through getLayoutId.
 */
package com.telbenex.main.setting.activities

import android.os.Build
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import unnamed.ResIds.Ids

class AboutActivity : BaseActivity() {

    private val layoutId: Int = R.layout.activity_about

    override fun initViews() {
        findViewById<TextView>(Ids.version).text = "版本号:1.0.4"
        val logoLayout = findViewById<LinearLayout>(Ids.logo)
        logoLayout.visibility = View.VISIBLE

        setSupportActionBar(findViewById(R.id.toolbar))
        // The !! relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // From API 23 the color is read with the themed overload and a null theme. Older devices
        // use the single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TextView>(R.id.toolbar_title).setTextColor(resources.getColor(R.color.white, null))//获取字体颜色
        } else {
            findViewById<TextView>(R.id.toolbar_title).setTextColor(resources.getColor(R.color.white))//获取字体颜色
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back) // 设置一个左侧返回图标

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()  //点击返回图标事件
            }
        })
    }

    override fun getLayoutId(): Int {
        return layoutId
    }
}
