/*
 * Binds one comment row and handles its like button. bind fills the avatar, verified badge, name,
 * time, text and like counter, and sets the counter's color and icon from the like flag. Tapping
 * the avatar opens the author's SettingActivity. Tapping like on someone else's comment first
 * posts a CommentLikeEvent so the list can change at once, then sends the new flag to the server.
 * LikeResponseHandler shows the server message on success, and LikeErrorHandler posts the opposite
 * flag on failure. Each bind replaces the listeners, which capture that bind's comment and
 * position.
 */
package unnamed

import org.greenrobot.eventbus.EventBus
import rx.android.schedulers.AndroidSchedulers

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.growingio.android.sdk.collection.GrowingIO
import com.tornenor.main.R
import com.tornenor.main.common.views.VAvatarImageView
import com.tornenor.main.main.MainService
import com.tornenor.main.setting.activities.SettingActivity
import io.github.rockerhieu.emojicon.EmojiconTextView
import java.util.TreeMap
import rx.schedulers.Schedulers

class CommentViewHolder(itemView: View) : BaseViewHolder(itemView) {
    companion object {
        val layoutId = R.layout.view_item_comment
    }

    val context: Context = itemView.context
    private val normalColor = ContextCompat.getColor(context, R.color.color_313131)
    private val likedColor = ContextCompat.getColor(context, R.color.color_ff328c)

    fun bind(comment: CommentItem, position: Int) {
        val viewSeperation = itemView.findViewById<View>(R.id.viewSeparation)
        // The first row hides its separator, so no line is drawn above the top of the list.
        viewSeperation.visibility = if (position == 0) View.GONE else View.VISIBLE
        val ivAvatar = itemView.findViewById<VAvatarImageView>(R.id.ivAvatar)
        ivAvatar.loadAvatar("${comment.user?.avatar?.image}", ScreenUtils.dp2px(context, 36f))
        // This is the same avatar view again, and the badge shows only when verified equals 1.
        val tvAvatarVerify = itemView.findViewById<VAvatarImageView>(R.id.ivAvatar)
        tvAvatarVerify.setVerifiedVisible(comment.user?.verified == 1)
        val tvUserName = itemView.findViewById<EmojiconTextView>(R.id.tvUserName)
        // Newlines are removed so the name stays on one line, and a missing user or nickname falls
        // back to the visitor text.
        tvUserName.setText(comment.user?.nickname?.replace("\n", "") ?: context.getString(R.string.str_visitor))
        val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        tvTime.setText(comment.commentTime)
        val content = itemView.findViewById<EmojiconTextView>(R.id.tvCommentContent)
        content.setText(comment.commentContent?.replace("\n", ""))

        itemView.findViewById<VAvatarImageView>(R.id.ivAvatar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                GrowingIO.getInstance().track("comment_press_avatar")
                // A comment without a user only records the tracking event.
                comment.user?.let { SettingActivity.startWithUid(context, it.uid) }
            }
        })

        val likeNum = comment.commentLikeCount
        // Builds the count label: 0 gives an empty label, 1 to 999 gives the number itself, and
        // larger counts such as 1500 give "999+".
        var text = when {
            (likeNum == 0) -> ""
            (1 <= likeNum && 999 >= likeNum) -> likeNum.toString()
            else -> "999+"
        }
        itemView.findViewById<TextView>(R.id.tvLikeNum).setText(text)
        GrowingIO.setViewID(itemView.findViewById<LinearLayout>(R.id.layoutLike), "comment_like_button_tag")

        // Only a flag of exactly 1 counts as liked, and any other value gets the normal color and
        // icon.
        if (comment.isLike == 1) {
            itemView.findViewById<TextView>(R.id.tvLikeNum).setTextColor(likedColor)
            itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_like_pressed)
        } else {
            itemView.findViewById<TextView>(R.id.tvLikeNum).setTextColor(normalColor)
            itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_like_normal)
        }
        itemView.findViewById<LinearLayout>(R.id.layoutLike).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Users cannot like their own comment, so a matching uid shows a tip and sends
                // nothing.
                if (comment.user?.uid == UserSessionManager.getUserId()) {
                    ToastUtils.showToastResource(R.string.str_tips_liked_me)
                } else {
                    // abs(isLike - 1) flips 1 to 0 and 0 to 1. It reads comment.isLike at tap
                    // time, and this method does not change that field.
                    updateLikeStatus(comment.commentId, Math.abs(comment.isLike - 1), position)
                }
            }
        })
    }

    private fun updateLikeStatus(commentId: String, isLike: Int, position: Int) {
        // The event is posted before the request so the row updates without waiting.
        // LikeErrorHandler later posts the reverse flag if the request fails.
        EventBus.getDefault().post(CommentLikeEvent(position, isLike))

        val map = TreeMap<String, Any>()
        map.put(PrefKeys.token, UserSessionManager.getToken())
        map.put(PrefKeys.commentId, commentId)
        // type carries the new flag, 1 to like and 0 to unlike.
        map.put(PrefKeys.type, isLike)
        // The request runs on a new thread, and its result comes back on the main thread, where
        // the handlers show toasts and post events.
        ApiClient.createRetrofit().create(MainService::class.java).updateCommentLikeStatus(map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LikeResponseHandler, LikeErrorHandler(position, isLike))
    }
}
