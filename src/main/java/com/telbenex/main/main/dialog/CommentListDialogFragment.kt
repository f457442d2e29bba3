/*
 * Shows a bottom-anchored dialog listing the comments of one Music, which is passed in through
 * newInstance arguments, and loads them page by page from the server into a CommentAdapter as the
 * user scrolls. Tapping your own comment asks whether to delete it. A 204 reply posts a
 * CommentDeletedEvent through EventBus, which this same fragment receives to drop the row and
 * lower the shown count. Tapping someone else's comment opens a reply editor whose text is sent as
 * a custom NIM peer-to-peer message, while new comments written here are handed to the
 * CommentActionListener. setListener must be called before any comment is sent or deleted, since
 * listener is lateinit.
 */
package com.telbenex.main.main.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.tornenor.main.R
import com.telbenex.main.common.dtos.ComResponse
import com.telbenex.main.common.dtos.Data
import com.telbenex.main.common.dtos.Response
import com.telbenex.main.main.MainService
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import java.util.TreeMap
import rx.schedulers.Schedulers
import uikit.attachs.DanmuAttachment
import unnamed.ApiClient
import unnamed.Comment
import unnamed.CommentAdapter
import unnamed.CommentDeletedEvent
import unnamed.CommentItemAnimator
import unnamed.CommentPage
import unnamed.Constants
import unnamed.Music
import unnamed.ResIds
import unnamed.ScreenUtils
import unnamed.ToastUtils
import unnamed.UserSession
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * 评论弹框
 *
 */

class CommentListDialogFragment : DialogFragment() {

    /**
     * Created in initViews, which runs from onCreateDialog; every adapter!! use assumes the dialog
     * has already been built.
     */
    private var adapter: CommentAdapter? = null
    private var music: Music? = null
    /**
     * Next page to request: starts at 0, advances only after a non-null page is appended, and
     * returns to 0 in resetAndReload.
     */
    private var page: Int = 0
    /**
     * Seeded from the music's own count in initViews, then adjusted locally (+1 on resetAndReload,
     * -1 per delete event) without re-reading it from the server.
     */
    private var commentCount: Int = 0
    private lateinit var listener: CommentActionListener
    /**
     * Set in onCreateDialog; resetAndReload and onEvent look up the count TextView through it.
     */
    private lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The cast is non-nullable, so the fragment must be built through newInstance, which
        // stores the Music under MUSIC_KEY.
        music = arguments?.getSerializable(MUSIC_KEY) as Music
    }

    fun setListener(listener: CommentActionListener) {
        this.listener = listener
    }

    private fun loadComments() {
        // TreeMap keeps the request parameters sorted by key.
        val params = TreeMap<String, Any?>()
        params[Constants.Params.pageKey()] = page
        params[Constants.Params.musicIdKey()] = music?.id().toString()

        // Network work runs on a new thread and results come back on the main thread so the
        // adapter can be touched. Failures only print, leaving page unchanged, so the next trigger
        // asks for the same page again.
        ApiClient.instance.retrofit().create(MainService::class.java).getComments(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<Response<CommentPage>> { response ->
                    if (response.code == 200 && response.data != null) {
                        val commentList = response.data!!.comments()
                        if (commentList != null) {
                            // Appends rather than replaces, so the list grows one page per
                            // successful call; e.g. after the first success page goes from 0 to 1.
                            adapter!!.items().addAll(commentList)
                            adapter!!.notifyDataSetChanged()
                            page++
                        }
                    }
                }, PrintErrorAction)
    }

    /**
     * Clears the list, counts one more comment (e.g. 12 becomes 13) and refetches from page 0.
     */
    fun resetAndReload() {
        adapter!!.items().clear()
        commentCount++
        rootView.findViewById<TextView>(ResIds.Comment.tvCommentCount).text = getString(R.string.str_danmu_count, commentCount)

        page = 0

        loadComments()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the dialog takes it as its content view; initViews
        // runs here, so the first load starts when the dialog is created.
        rootView = activity?.layoutInflater?.inflate(R.layout.dialog_bottom_sheet, null)!!
        initViews(rootView)

        val dialog = Dialog(activity, R.style.CommentDialog)
        dialog.setContentView(rootView)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        if (window != null) {
            // Zero decor padding lets the sheet touch the screen edges.
            window.decorView.setPadding(0, 0, 0, 0)
            val attributes = window.attributes
            if (attributes != null) {
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Sheet takes 67% of screen height; e.g. a 1920 px screen gives 1286.4, truncated
                // to 1286 px.
                attributes.height = (ScreenUtils.screenHeight(context!!) * 0.67).toInt()
                attributes.gravity = Gravity.BOTTOM

                window.attributes = attributes
            }
        }

        return dialog
    }

    private fun initViews(view: View) {
        val ivClose = view.findViewById<ImageView>(ResIds.Comment.ivClose)
        val tvCommentCount = view.findViewById<TextView>(ResIds.Comment.tvCommentCount)
        val ivWriteComment = view.findViewById<ImageView>(ResIds.Comment.ivWriteComment)

        ivClose.setOnClickListener { dismiss() }

        // Falls back to 0 when the music or its count is null.
        commentCount = music?.commentCount()?.toInt() ?: 0
        tvCommentCount.text = getString(R.string.str_danmu_count, commentCount)

        ivWriteComment.setOnClickListener { showWriteCommentDialog(ivWriteComment) }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.itemAnimator = CommentItemAnimator()
        adapter = CommentAdapter()
        adapter?.setItemListener(CommentItemListener())
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Only checked when scrolling settles. Example: with totalItemCount 20 it loads once
            // lastVisibleItem is 18 or more; visibleItemCount > 0 skips an empty list.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val visibleItemCount = linearLayoutManager.w()
                val totalItemCount = linearLayoutManager.G()
                val lastVisibleItem = linearLayoutManager.n()

                // load the next page when the list is scrolled near its end
                if (visibleItemCount > 0 &&
                        newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisibleItem >= totalItemCount - 2) {
                    loadComments()
                }
            }
        })

        // Initial page request.
        loadComments()
    }

    /**
     * The write button is hidden while the editor is open and restored when it closes; the typed
     * text goes straight to listener.
     */
    private fun showWriteCommentDialog(ivWriteComment: ImageView) {
        val fragment = EditCommentDialogFragment.newInstance(getString(R.string.str_send_comment_hint))
        fragment.setListener(object : EditCommentDialogFragment.OnCommentListener {
            override fun onSend(msg: String) {
                listener.onCommentSent(msg)
            }

            override fun onDialogShow() {
                ivWriteComment.visibility = View.GONE
            }

            override fun onDialogDismiss() {
                ivWriteComment.visibility = View.VISIBLE
            }
        })

        fragment.show(activity!!.supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE), "SendCommentDialogFragment")
    }

    /**
     * A reply is not posted to the server; it is sent as a custom IM message to the commenter's IM
     * account, carrying the song name, the original barrage and the reply text in a
     * DanmuAttachment.
     */
    private fun showReplyDialog(comment: Comment) {
        val fragment = EditCommentDialogFragment.newInstance(getString(R.string.str_reply_comment_hint, comment.user()?.nickname()))
        fragment.setListener(object : EditCommentDialogFragment.OnCommentListener {
            override fun onSend(content: String) {
                // Account is null when the comment has no user.
                val account = if (comment.user() != null) comment.user()?.imAccount() else null

                val attachment = DanmuAttachment()
                // Uses a fixed fallback title when the music or its name is null.
                attachment.song = if (music?.name() != null) music?.name() else "未命名音乐"
                attachment.barrage = comment.barrage()
                attachment.content = content
                val config = CustomMessageConfig()
                config.enablePush = true
                config.enablePushNick = true

                val message = MessageBuilder.createCustomMessage(account, SessionTypeEnum.P2P, content, attachment, config)
                // Push payload flags the push with nim = 1 and carries the sender's IM account
                // under netease_id.
                val tailMap = TreeMap<String, Any>()
                tailMap["nim"] = 1
                tailMap["netease_id"] = UserSession.instance.currentUser()?.imAccount().toString()
                message.setPushPayload(tailMap)

                // false marks this as a new send rather than a resend.
                NIMClient.getService(MsgService::class.java).sendMessage(message, false)

                // The toast appears as soon as the message is handed to the SDK, not after
                // delivery is confirmed.
                context?.let { ToastUtils.show(it, R.string.str_tip_reply_by_yunxi) }
            }

            override fun onDialogShow() {

            }

            override fun onDialogDismiss() {

            }
        })

        fragment.show(activity!!.supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE), "ReplyCommentDialogFragment")
    }

    /**
     * Posted by sendDeleteRequest after the server confirms; position is the adapter index at the
     * time of the tap.
     */
    @Subscribe
    fun onEvent(event: CommentDeletedEvent) {
        // Removing the item before notifyItemRemoved lets CommentItemAnimator animate just that
        // row.
        adapter!!.items().removeAt(event.position())
        adapter?.notifyItemRemoved(event.position())

        commentCount--
        rootView.findViewById<TextView>(ResIds.Comment.tvCommentCount).text = getString(R.string.str_danmu_count, commentCount)

        listener.onCommentDeleted()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Paired with the registration in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface CommentActionListener {
        /**
         * 评论提交回调
         * @param resultMsg 评论内容
         */
        fun onCommentSent(resultMsg: String)

        /**
         * 评论删除后回调
         */
        fun onCommentDeleted()
    }

    /**
     * Error handler for page loads: prints the stack trace and shows nothing to the user.
     */
    private object PrintErrorAction : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Inner class so it can reach adapter, context and showReplyDialog of the fragment.
     */
    private inner class CommentItemListener : CommentAdapter.ItemListener {
        override fun onItemClick(view: View, position: Int) {
            onItemClicked(position)
        }

        override fun onItemLongClick(view: View, position: Int) {

        }

        private fun onItemClicked(position: Int) {
            val comment = adapter!!.items()[position]
            // A comment whose user id matches the session's gets the delete prompt; any other,
            // including one with no user, gets the reply dialog.
            if (comment.user()?.userId() == UserSession.instance.userId()) {
                val dialog = SweetAlertDialog(context)
                dialog.setCanceledOnTouchOutside(true)
                dialog.setTitleText(getString(R.string.str_delete_danmu_tips))
                        .setConfirmText(getString(R.string.str_ok))
                        .setConfirmClickListener(object : SweetAlertDialog.OnSweetClickListener {
                            override fun onClick(sweetDialog: SweetAlertDialog) {
                                // The row stays until the server answers; only the confirm dialog
                                // closes now.
                                sendDeleteRequest(comment, position)
                                dialog.dismiss()
                            }
                        })
                        .setCancelText(getString(R.string.str_cancel))
                        .setCancelClickListener(object : SweetAlertDialog.OnSweetClickListener {
                            override fun onClick(sweetDialog: SweetAlertDialog) {
                                dialog.dismiss()
                            }
                        })
                        .show()
            } else {
                showReplyDialog(comment)
            }
        }

        private fun sendDeleteRequest(comment: Comment, position: Int) {
            val params = TreeMap<String, String>()
            // The token is sent only when the session has a non-empty one.
            if (!TextUtils.isEmpty(UserSession.instance.token())) {
                params[Constants.Params.tokenKey()] = UserSession.instance.token()!!
            }
            params[Constants.Params.commentIdKey()] = comment.id().toString()

            ApiClient.instance.retrofit().create(MainService::class.java).deleteComment(params)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action1<ComResponse<List<Data>>> { response ->
                        if (response.code == 204) {
                            context?.let { ToastUtils.show(it, R.string.str_delete_success) }

                            // Removal goes through EventBus, so onEvent handles the row, the count
                            // and the listener call.
                            EventBus.getDefault().post(CommentDeletedEvent(position))
                        }
                    }, Action1<Throwable> { throwable ->
                        throwable.printStackTrace()
                        // Network or parsing failures show a failure toast instead.
                        context?.let { ToastUtils.show(it, "刪除评论操作失败，请检查网络") }
                    })
        }
    }

    companion object {
        private val MUSIC_KEY = "music"

        /**
         * The only path shown that sets the music argument read in onCreate.
         */
        fun newInstance(music: Music): CommentListDialogFragment {
            val fragment = CommentListDialogFragment()

            val bundle = Bundle()
            bundle.putSerializable(MUSIC_KEY, music)
            fragment.arguments = bundle

            return fragment
        }
    }
}
