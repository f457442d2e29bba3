/*
 * Shows a bottom-anchored dialog that lists the comments of one MusicItem, loaded page by page
 * from the server, and lets the user write a comment, reply to one or delete their own.
 * newInstance puts the music into the arguments, onCreate reads it back and registers with
 * EventBus, and onCreateDialog builds the window and calls bindViews, which sets up the list and
 * starts the first loadComments. The paging fields cursor, endReached and loadingMore are shared
 * by loadComments, refresh and loadMore. New comments, replies and deletions are reported to the
 * host through CommentActionListener, which is lateinit and so must be set with setListener before
 * any of those actions. Deletions and like changes come back as EventBus events that edit the
 * adapter's list in place.
 */
package com.tornenor.main.main.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.tornenor.main.common.views.BaseRecyclerView
import com.tornenor.main.main.MainService
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.qmuiteam.qmui.widget.QMUILoadingView
import rx.schedulers.Schedulers
import uikit.attachs.DanmuAttachment
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.CommentItem
import unnamed.CommentItemAnimator
import unnamed.CommentListAdapter
import org.greenrobot.eventbus.EventBus
import unnamed.ItemPosition
import unnamed.CommentLikeEvent
import unnamed.MusicItem
import unnamed.PrefKeys
import unnamed.ScreenUtils
import org.greenrobot.eventbus.Subscribe
import unnamed.UserSessionManager
import unnamed.showToastResource
import java.util.TreeMap

class CommentListDialogFragment : DialogFragment() {

    /**
     * Page number sent as PrefKeys.page. It starts at 0, moves to the server's nextPageNumber
     * after each successful load, and refresh puts it back to 0.
     */
    private var cursor = 0
    private var adapter: CommentListAdapter? = null
    /**
     * Set when the server names no new page or returns no data. While it is set, loadMore does
     * nothing; only refresh clears it.
     */
    private var endReached = false
    private lateinit var mListener: CommentActionListener
    private lateinit var loadingView: QMUILoadingView
    /**
     * True while a request is in flight, so repeated load-more calls from scrolling cannot start
     * overlapping requests. Both the success and the error callback clear it.
     */
    private var loadingMore = false

    companion object Factory {
        /**
         * The music is stored as a Serializable under "music", the key onCreate reads, so the
         * fragment keeps it when the system recreates the fragment from its arguments.
         */
        fun newInstance(music: MusicItem) : CommentListDialogFragment {
            val fragment = CommentListDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("music", music)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * onCommentSent gets the raw text typed in the editor, onCommentReplied gets the reply text
     * with the comment id and the author's uid, and onCommentDeleted fires after a removal has
     * been applied to the list.
     */
    interface CommentActionListener {
        fun onCommentReplied(content:String, commentId: String, uId: String)
        fun onCommentDeleted()
        fun onCommentSent(msg: String)
    }

    private lateinit var mMusic: MusicItem
    /**
     * Local copy of mMusic.commentCount. refreshAfterSend raises it and a deletion lowers it, so
     * the header count changes without reloading the music.
     */
    private var commentCount = 0
    private lateinit var rootView:View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // If the arguments lack "music", the cast of null to the non-null MusicItem throws, so
        // instances must come from newInstance.
        mMusic = arguments?.getSerializable("music") as MusicItem
    }

    fun setListener(listener: CommentActionListener) {
        this.mListener = listener
    }

    private fun loadComments() {
        loadingMore = true
        // The token is added only when the user has one, so anonymous users still get the list.
        val params = TreeMap<String, Any>()
        if (!TextUtils.isEmpty(UserSessionManager.getToken()))
            params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = cursor
        params[PrefKeys.uniId] = mMusic.uniId
        ApiClient.createRetrofit().create(MainService::class.java).getComments(params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Any other code leaves the list and the cursor untouched, but the lines after
                // this block still hide the spinner.
                if(it.code == 200) {
                    it.data?.let { d->
                        val data = d.data
                        val nextPage = d.pagination!!.nextPageNumber
                        // the server repeating the current page, or naming none, means there are no
                        // further pages
                        if(nextPage == null || cursor == nextPage) {
                            endReached = true
                        } else {
                            // Example: with cursor 0 and nextPageNumber 1, the cursor becomes 1
                            // and the next loadMore asks for page 1. If that reply again says 1,
                            // endReached is set.
                            cursor = nextPage!!
                        }
                        // Rows are only appended, never replaced, so a caller that reloads from
                        // page 0 has to clear the list first, as refreshAfterSend does.
                        if(data != null && data.isNotEmpty()) {
                            adapter!!.items.addAll(data)
                            adapter!!.notifyDataSetChanged()
                        } else {
                            endReached = true
                        }
                    }
                }
                // This runs for every reply that reaches onNext, whatever its code, so the loading
                // flag is always released.
                loadingMore = false
                loadingView.stop()
                loadingView.visibility = View.GONE
            }, {
                // On failure the cursor and endReached stay as they were, so a later loadMore
                // retries the same page.
                it.printStackTrace()
                showToastResource(R.string.str_tips_get_comment_list_error_by_network)
                loadingMore = false
                loadingView.stop()
                loadingView.visibility = View.GONE
            })
    }

    /**
     * The list is cleared before refresh because loadComments only appends. rootView is lateinit,
     * so this works only after onCreateDialog has run.
     */
    fun refreshAfterSend() {
        adapter!!.items.clear()
        commentCount++
        rootView.findViewById<TextView>(R.id.tvCommentCount).text = getString(R.string.str_danmu_count, commentCount)
        refresh()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // It is inflated without a parent because the dialog does not exist yet. The !! throws
        // when the fragment has no activity.
        rootView = activity?.layoutInflater?.inflate(R.layout.dialog_bottom_sheet, null)!!
        bindViews(rootView)
        val dialog = Dialog(activity, R.style.CommentDialog)
        dialog.setContentView(rootView)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        window?.let {
            // Zero padding removes the window's default inset so the content spans the full width.
            window.decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Example: on a 1920 px tall screen, 1920 × 0.67 = 1286.4, which toInt truncates
                // to 1286 px. Bottom gravity anchors that panel to the screen's lower edge.
                lp.height = (ScreenUtils.getScreenHeight(context!!) * 0.67).toInt()
                lp.gravity = Gravity.BOTTOM
                window.attributes = lp
            }
        }
        return dialog
    }

    private fun bindViews(view: View) {
        val ivClose = view.findViewById<ImageView>(R.id.ivClose)
        val tvCommentCount = view.findViewById<TextView>(R.id.tvCommentCount)
        val ivWriteComment = view.findViewById<ImageView>(R.id.ivWriteComment)
        ivClose.setOnClickListener {
            dismiss()
        }
        commentCount = mMusic.commentCount
        tvCommentCount.text = getString(R.string.str_danmu_count, commentCount)

        ivWriteComment.setOnClickListener {
            showSendCommentDialog(ivWriteComment)
        }

        val recyclerView = view.findViewById<BaseRecyclerView>(R.id.recyclerView)
        recyclerView.run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@CommentListDialogFragment.context)
            itemAnimator = CommentItemAnimator()
            // The same adapter is kept in the fragment's field, so loadComments and the event
            // handlers edit the list the RecyclerView shows.
            this@CommentListDialogFragment.adapter = CommentListAdapter()
            this@CommentListDialogFragment.adapter?.setListener(CommentItemListener())
            this.adapter = this@CommentListDialogFragment.adapter
            setPreLoadNum(15)
            setLoadListener(object : BaseRecyclerView.LoadListener {
                override fun onRefresh() {

                }

                // This delegates to loadMore, which applies the end and in-flight guards.
                override fun onLoadMore() {
                    loadMore()
                }

            })
        }
        // The spinner is started only here, before the first page. Later loads do not restart it,
        // though every load stops and hides it.
        loadingView = view.findViewById(R.id.loadingView)
        loadingView.start()
        loadComments()
    }

    /**
     * This resets only the paging state and does not clear rows already shown.
     */
    fun refresh() {
        endReached = false
        cursor = 0
        loadComments()
    }

    /**
     * When the guards fail, the call is dropped, not queued.
     */
    fun loadMore() {
        if (!endReached && cursor >= 0) {
            if (!loadingMore) {
                loadComments()
            }
        }
    }

    /**
     * The write icon is hidden while the editor is shown and restored when it is dismissed.
     * Submitted text is tracked and then passed to the host, which does the sending.
     */
    private fun showSendCommentDialog(writeComment: ImageView) {
        EditCommentDialogFragment.newInstance(getString(R.string.str_send_comment_hint))
            .run {
                setListener(object : EditCommentDialogFragment.CommentListener {
                    override fun onDialogShown() {
                        writeComment.visibility = View.GONE
                    }

                    override fun onCommentSubmitted(msg: String) {
                        GrowingIO.getInstance().track("comment_send")
                        mListener.onCommentSent(msg)
                    }

                    override fun onDialogDismissed() {
                        writeComment.visibility = View.VISIBLE
                    }
                })
                // activity!! throws if the fragment is detached at the moment of the click.
                val ft = this@CommentListDialogFragment.activity!!.supportFragmentManager.beginTransaction()
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                show(ft, "SendCommentDialogFragment")
            }
    }

    /**
     * A reply goes out two ways: as a push-enabled NIM peer-to-peer custom message to the
     * commenter's neteaseId, and to the host through onCommentReplied.
     */
    private fun showReplyDialog(comment: CommentItem) {
        GrowingIO.getInstance().track("comment_press_content")
        val nickname = comment.user?.nickname
        EditCommentDialogFragment.newInstance(getString(R.string.str_reply_comment_hint, nickname))
            .run {
                setListener(object : EditCommentDialogFragment.CommentListener {
                    override fun onDialogShown() {

                    }

                    override fun onCommentSubmitted(msg: String) {
                        val targetId = comment.user?.neteaseId
                        val attachment = DanmuAttachment()
                        // If the music has no name, a fixed fallback title is used.
                        attachment.song = mMusic.name ?: "未命名音乐"
                        attachment.barrage = comment.commentContent
                        attachment.content = msg

                        // Push is enabled along with the sender's nickname, so the recipient is
                        // notified outside the app.
                        val config = CustomMessageConfig()
                        config.enablePush = true
                        config.enablePushNick = true

                        val message = MessageBuilder.createCustomMessage(
                            targetId,
                            SessionTypeEnum.P2P, msg, attachment, config
                        )

                        val paras: MutableMap<String, Any> = TreeMap()
                        paras["nim"] = 1
                        paras["netease_id"] = UserSessionManager.getUserInfo()?.neteaseId.toString()
                        message.pushPayload = paras

                        NIMClient.getService(MsgService::class.java)
                            .sendMessage(message, false)

                        // The host is told only when the commenter has a uid, but the toast below
                        // is shown either way.
                        comment.user?.uid?.let {
                            mListener.onCommentReplied(msg, comment.commentId, it)
                        }
                        showToastResource(R.string.str_tip_reply_by_yunxi)
                    }

                    override fun onDialogDismissed() {

                    }
                })
                val ft = this@CommentListDialogFragment.activity!!.supportFragmentManager.beginTransaction()
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                show(ft, "ReplyCommentDialogFragment")
            }
    }

    inner class CommentItemListener : CommentListAdapter.ItemClickListener {
        override fun onItemClick(view: View?, position: Int) {
            handleItemClick(position)
        }

        override fun onItemLongClick(view: View?, position: Int) {

        }

        /**
         * If the comment's author uid equals the signed-in user's id, the user is offered
         * deletion. Any other comment opens the reply editor.
         */
        private fun handleItemClick(position: Int) {
            val comment = adapter!!.items[position]
            val user = comment.user
            if(user?.uid.equals(UserSessionManager.getUserId())) {
                val dialog = SweetAlertDialog(context)
                dialog.setCanceledOnTouchOutside(true)
                dialog
                    .setTitleText(getString(R.string.str_delete_danmu_tips))
                    .setConfirmText(getString(R.string.str_ok))
                    .setConfirmClickListener {
                        deleteComment(comment, position)
                        dialog.dismiss()
                    }
                    .setCancelText(getString(R.string.str_cancel))
                    .setCancelClickListener { dialog.dismiss() }
                    .show()
            } else {
                showReplyDialog(comment)
            }
        }
        /**
         * Success is signalled by code 204, and any other code shows nothing. The row is not
         * removed here: an ItemPosition is posted, which the fragment's own subscriber below
         * handles.
         */
        private fun deleteComment(comment: CommentItem, position: Int) {
            val params = TreeMap<String, String>()
            if (!TextUtils.isEmpty(UserSessionManager.getToken()))
                params[PrefKeys.token] = UserSessionManager.getToken()
            params[PrefKeys.commentId] = comment.commentId
            ApiClient.createRetrofit().create(MainService::class.java).deleteComment(params)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if(it.code==204) {
                            showToastResource(R.string.str_delete_success)
                            EventBus.getDefault().post(ItemPosition(position))
                        }
                    }, {
                        it.printStackTrace()
                        showToastResource(R.string.str_tips_action_error_by_network)
                    })
        }
    }



    @Subscribe
    fun onEvent(event: ItemPosition) {
        // This removes the row with animation, lowers the count shown in the header, and then
        // notifies the host. @Subscribe uses the poster's thread, and deleteComment posts from its
        // main-thread callback.
        adapter!!.items.removeAt(event.position)
        adapter?.notifyItemRemoved(event.position)
        commentCount--
        rootView.findViewById<TextView>(R.id.tvCommentCount).text = getString(R.string.str_danmu_count, commentCount)
        mListener.onCommentDeleted()
    }

    @Subscribe
    fun onEvent(event: CommentLikeEvent) {
        // Example: with a like count of 4, isLike 1 makes it 5 and any other value makes it 3.
        // Only that row is redrawn.
        val comment = adapter!!.items[event.position]
        comment.isLike = event.isLike
        if(event.isLike == 1)
            comment.commentLikeCount++
        else
            comment.commentLikeCount--

        adapter?.notifyItemChanged(event.position)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This unregister matches the registration made in onCreate.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
