/*
 * Fills one user row with avatar, verified mark, nickname and introduction, then decides how the
 * row reacts to the signed-in user. For the signed-in user's own row the follow button is hidden
 * and an arrow is shown; for anyone else the button is styled by applyFollowState. Tapping the
 * button flips attentionStatus on the bound object and restyles at once, before any reply arrives.
 * It then sends the change through sendAttentionFor, whose reply reaches FollowCallback on the
 * main thread. FollowCallback posts a UserActionEvent only on a 200 code.
 */
package unnamed

import org.greenrobot.eventbus.EventBus

import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.ImageView
import com.tornenor.main.R
import com.tornenor.main.common.views.VAvatarImageView
import com.tornenor.main.relation.services.RelationService
import com.tornenor.main.setting.activities.SettingActivity
import io.github.rockerhieu.emojicon.EmojiconTextView
import java.util.TreeMap
import rx.schedulers.Schedulers

class FollowHolder(itemView: View) : BaseViewHolder(itemView) {
    val context: Context = itemView.context

    fun bind(user: UserSummary?) {
        // A null user returns before any view is touched, so a recycled row keeps whatever an
        // earlier bind put in it.
        if (user == null) return
        itemView.findViewById<VAvatarImageView>(R.id.img_head).loadAvatar(user.avatar?.image.toString(), ScreenUtils.dp2px(context, 64f))
        itemView.findViewById<VAvatarImageView>(R.id.img_head).setVerifiedVisible(user.verified == 1)
        itemView.findViewById<EmojiconTextView>(R.id.tv_nickname).text = user.nickname
        itemView.findViewById<EmojiconTextView>(R.id.tv_message).text = user.info?.introduction
        val isAttentionMe = user.isAttentionMe == 1
        val isSelf = UserSessionManager.getUserId() == user.uid

        if (isSelf) {
            itemView.findViewById<AppCompatButton>(R.id.button).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.enter).visibility = View.VISIBLE
        } else {
            itemView.findViewById<AppCompatButton>(R.id.button).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.enter).visibility = View.GONE
            // Only a status of exactly 1 is drawn as followed here, while the click handler below
            // treats every value but 0 as followed.
            applyFollowState(itemView, user.attentionStatus == 1, isAttentionMe)
        }


        // A row tap opens the settings screen: the plain one for the signed-in user, or the
        // uid-specific one for others, which requires a non-null uid.
        itemView.setOnClickListener {
            if (isSelf) {
                SettingActivity.start(context)
            } else {
                SettingActivity.startWithUid(context,user.uid!!)
            }
        }

        itemView.findViewById<AppCompatButton>(R.id.button).setOnClickListener(object: BaseClickListener() {
            override fun onViewClick(v: View?) {
                // Toggle the follow state: anything but an explicit 0 counts as followed
                val status: Int? = user.attentionStatus
                if (status != 0) {
                    // The new state is written back into user, so rebinding the same object shows
                    // what was last tapped.
                    applyFollowState(itemView, false, isAttentionMe)
                    user.attentionStatus = 0
                    sendAttentionFor(user.uid as String, false)
                } else {
                    applyFollowState(itemView, true, isAttentionMe)
                    user.attentionStatus = 1
                    sendAttentionFor(user.uid as String, true)
                }
            }
        })

    }

    /**
     * The followed branch also forces the button visible and hides the arrow; the unfollowed
     * branch changes only background and text and leaves visibility as it was.
     */
    private fun applyFollowState(view: View, isFollowed: Boolean, isFollowMe: Boolean) {
        if (isFollowed) {
            view.findViewById<AppCompatButton>(R.id.button).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.enter).visibility = View.GONE
            view.findViewById<AppCompatButton>(R.id.button).setBackgroundResource(R.drawable.ic_un_followed)
            val followText = if (isFollowMe) {
                context.getText(R.string.str_relation_follow_me)
            } else {
                context.getText(R.string.str_relation_follow)
            }
            view.findViewById<AppCompatButton>(R.id.button).text = followText
        } else {
            view.findViewById<AppCompatButton>(R.id.button).setBackgroundResource(R.drawable.ic_followed)
            view.findViewById<AppCompatButton>(R.id.button).text = context.getText(R.string.str_relation_no_follow)
        }
    }

    /**
     * On code 200 it posts a UserActionEvent on the EventBus, with action 1 for follow and 0 for
     * unfollow. Any other code is ignored.
     */
    class FollowCallback<T>(private val userId: String, private val attention: Boolean) : Action1<Any> {

        /**
         * The cast is unchecked, so a value that is not a TypedResponse throws ClassCastException
         * here.
         */
        override fun call(o: Any) {
            @Suppress("UNCHECKED_CAST")
            val type = o as TypedResponse<List<ApiData>>
            onResponse(type)
        }

        private fun onResponse(response: TypedResponse<List<ApiData>>) {
            when (response.code) {
                200 -> EventBus.getDefault().post(UserActionEvent(userId, if (attention) 1 else 0))
                else -> {
                }
            }
        }
    }

    /**
     * The TreeMap keeps keys in alphabetical order (token, type, uid); type is 1 for follow and 0
     * for unfollow.
     */
    private fun sendAttentionFor(userId: String, attention: Boolean) {
        val map = TreeMap<String, Any?>()
        map.put("token", UserSessionManager.getToken())
        map.put("uid", userId)
        map.put("type", if (attention) 1 else 0)
        val service = ApiClient.createRetrofit().create(RelationService::class.java)
        // A new Retrofit service is built per call; the request runs on a new thread and its
        // result is delivered on the Android main thread.
        service.attention(map).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(FollowCallback<Any>(userId, attention))
    }

    companion object
}
