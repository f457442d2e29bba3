/*
 * Shows the message list screen: initData sets up the toolbar with a white title and a back arrow
 * that closes the screen, then puts a MessageListFragment into the container. The options menu
 * offers an add-friend action that opens SearchUserActivity, with a red-point icon the first time
 * the menu is built.
 */
package com.tornenor.main.message.activities

import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.message.fragments.MessageListFragment

import unnamed.PreferenceHelper
import unnamed.PrefKeys

class MessageListActivity: BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_friends

    /**
     * Created with the activity and placed into fragmentContainer by initData.
     */
    private val listFragment = MessageListFragment()

    override fun initData() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        (findViewById<TextView>(R.id.toolbar_title)).text = resources.getString(R.string.str_message_title)
        // The back arrow is set on the toolbar itself after home-as-up is turned off, and tapping
        // it only finishes this activity.
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        replaceFragment(R.id.fragmentContainer, listFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_message, menu)
        // 首次进入消息界面,在添加好友按钮上增加一个红点
        if (PreferenceHelper.getBoolean(this, PrefKeys.firstStartMessageList, true)) {
            val item = menu.findItem(R.id.item_add_friend)
            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_add_friend_with_red_point)
            PreferenceHelper.putBoolean(this, PrefKeys.firstStartMessageList, false)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_add_friend -> SearchUserActivity.launch(this)
            else -> {
                // do nothing
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
