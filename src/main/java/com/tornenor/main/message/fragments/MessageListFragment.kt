/*
 * onResume rebuilds rows from scratch each time the fragment comes back. It first adds two fixed
 * rows whose avatar and name come from SettingStore's setting, then one row per recent IM contact
 * with its name, last message and time. Each Row carries its own click action, which
 * onBindViewHolder attaches to the item view, so the adapter needs no per-type logic.
 */
package com.tornenor.main.message.fragments

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseFragment
import com.tornenor.main.relation.activities.LikeNoticesActivity
import com.tornenor.main.relation.activities.RelationActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uikit.NimUIKit
import uikit.cache.NimUserInfoCache
import unnamed.BaseViewHolder
import unnamed.SettingStore
import unnamed.UserSessionManager

/**
 * The message list: the two system entries that AppConfig names (new fans, likes of one's
 * comments), then the IM conversations, newest first. An entry opens the fans list, the like
 * notices or the conversation.
 */
class MessageListFragment : BaseFragment() {

    /**
     * One list entry, whose open action runs on click. The system rows leave content and time
     * null.
     */
    private class Row(val avatar: String?, val name: String?, val content: String?, val time: String?, val open: () -> Unit)

    private val rows = ArrayList<Row>()
    /**
     * Times read like 03-07 14:05: month, day and 24-hour time, with no year.
     */
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    private val adapter = object : RecyclerView.Adapter<BaseViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_message, parent, false))

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val row = rows[position]
            val view = holder.itemView
            Glide.with(view).load(row.avatar).into(view.findViewById<ImageView>(R.id.ivMessageAvatar))
            view.findViewById<TextView>(R.id.tvMessageName).text = row.name
            view.findViewById<TextView>(R.id.tvMessageContent).text = row.content
            view.findViewById<TextView>(R.id.tvMessageTime).text = row.time
            // The listener is replaced on every bind, so a recycled view opens the row it now
            // shows.
            view.setOnClickListener { row.open() }
        }
    }

    override fun getLayoutId() = R.layout.fragment_message_list

    override fun initData() {
        val list = view!!.findViewById<RecyclerView>(R.id.messageList)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Returns before touching rows if the fragment has no context, leaving the last list on
        // screen.
        val context = context ?: return
        val setting = SettingStore.getSetting()
        // Cleared and refilled on every resume, so the list is current again after returning from
        // a conversation.
        rows.clear()
        // setting may be null; the system rows are still added, with a null avatar and name.
        rows.add(Row(setting?.systemFansAvatar, setting?.systemFansName, null, null) {
            RelationActivity.start(context, UserSessionManager.getUserId(), 0)
        })
        rows.add(Row(setting?.systemCommentLikeAvatar, setting?.systemCommentLikeName, null, null) {
            LikeNoticesActivity.start(context)
        })
        // The blocking query returns the recent conversations at once, so every row is in place
        // before notifyDataSetChanged.
        for (contact in NIMClient.getService(MsgService::class.java).queryRecentContactsBlock()) {
            val user = NimUserInfoCache.getInstance().getUserInfo(contact.contactId)
            // When the user's info is not cached, the contact id stands in for the name.
            // contact.time goes to Date as milliseconds.
            rows.add(Row(user?.avatar, user?.name ?: contact.contactId, contact.content, timeFormat.format(Date(contact.time))) {
                NimUIKit.startP2PSession(context, contact.contactId)
            })
        }
        adapter.notifyDataSetChanged()
    }
}
