/*
 * Displays one image whose address arrives as an intent extra. initData sets up the toolbar with a
 * back arrow and then has Glide load that address into iv_photo.
 */
package com.tornenor.main.setting.activities

import android.support.v7.widget.Toolbar
import android.view.View

import com.bumptech.glide.Glide
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity

import kotlinx.android.synthetic.main.activity_transition_to.*

import unnamed.PrefKeys

class ActivityTransitionToActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_transition_to

    override fun initData() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(View.OnClickListener {
            // Calls onBackPressed rather than finish, so the activity's normal back handling runs
            // before it closes.
            onBackPressed()
        })
        // This extra is read under the key PrefKeys.url and is null if the caller did not
        // supply it.
        val url = intent.getStringExtra(PrefKeys.url)
        // Glide.with(this) ties the request to this activity's lifecycle, so the load stops when
        // the activity is destroyed. A null url does not throw but ends as a failed load.
        Glide.with(this)
                .load(url)
                .into(iv_photo)
    }
}
