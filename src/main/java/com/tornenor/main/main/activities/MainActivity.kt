/*
 * initData wires the tab RadioGroup to showTab and checks the home tab, which fires the listener
 * and shows the first fragment. showTab keeps one fragment per tab id in fragments, making each on
 * demand from the tabs factories. It hides every other fragment in the same transaction that shows
 * the chosen one.
 */
package com.tornenor.main.main.activities

import android.content.Intent
import android.support.v4.app.Fragment
import android.widget.RadioGroup
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.main.MainFragment
import com.tornenor.main.message.activities.MessageListActivity
import com.tornenor.main.main.fragment.DiscoverFragment
import com.tornenor.main.main.fragment.OwnFragment

/**
 * The home screen: a tab host whose tabs are the home feed, discover and mine. A tab's fragment is
 * made the first time it is chosen; switching hides the others. Opened from an IM notification, it
 * opens the message list.
 */
class MainActivity : BaseActivity() {

    /**
     * Factories keyed by RadioButton id; a factory runs only the first time its tab is shown.
     */
    private val tabs = linkedMapOf<Int, () -> Fragment>(
        R.id.tab_home to { MainFragment() },
        R.id.tab_discover to { DiscoverFragment() },
        R.id.tab_mine to { OwnFragment() }
    )
    /**
     * Fragments already added to main_container; reusing them keeps a tab's state when switching
     * away and back.
     */
    private val fragments = HashMap<Int, Fragment>()

    override fun getLayoutId() = R.layout.activity_main

    override fun initData() {
        val group = findViewById<RadioGroup>(R.id.main_tabs)
        group.setOnCheckedChangeListener { _, id -> showTab(id) }
        // check fires onCheckedChanged, so the home fragment is created here.
        group.check(R.id.tab_home)
        // Opened from an IM notification (SplashActivity forwards it): the messages open.
        if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) {
            startActivity(Intent(this, MessageListActivity::class.java))
        }
    }

    private fun showTab(id: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Hiding them all, including the one about to be shown, is harmless because show follows
        // in the same transaction.
        fragments.values.forEach { transaction.hide(it) }
        val fragment = fragments.getOrPut(id) {
            // getValue throws for an id missing from tabs. A new fragment is added to the
            // container in the same transaction that shows it.
            tabs.getValue(id)().also { transaction.add(R.id.main_container, it) }
        }
        transaction.show(fragment).commit()
    }
}
