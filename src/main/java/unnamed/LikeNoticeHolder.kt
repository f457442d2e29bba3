/*
 * Fills one like-notice row with the liker's avatar, verified mark and nickname, the liked song's
 * cover, and the time text. Tapping the avatar opens that user's settings screen, and tapping the
 * row opens the song screen; each tap does nothing when the id it needs is null.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.tornenor.main.R
import com.tornenor.main.common.views.VAvatarImageView
import com.tornenor.main.jpush.PushSongActivity
import com.tornenor.main.setting.activities.SettingActivity

class LikeNoticeHolder(itemView: View) : BaseViewHolder(itemView) {

    val context: Context = itemView.context
    /**
     * Pixel sizes are computed once per holder and reused on every bind.
     */
    private val avatarSize: Int = ScreenUtils.dp2px(context, 64f)
    private val coverSize: Int = ScreenUtils.dp2px(context, 55f)


    fun bind(like:LikeNotice,position: Int){
        itemView.findViewById<VAvatarImageView>(R.id.avatar).loadAvatar(like.user?.avatar?.image.toString(), avatarSize)
        itemView.findViewById<VAvatarImageView>(R.id.avatar).setVerifiedVisible(like.user?.verified == 1)
        itemView.findViewById<VAvatarImageView>(R.id.avatar).setOnClickListener { v : View ->
            like.user?.uid?.let{SettingActivity.startWithUid(context, it)}
        }
        // A null cover makes toString() produce the text "null" rather than an empty value.
        ImageLoader.loadImage(
            like.song?.coverImg.toString(),
            itemView.findViewById<SimpleDraweeView>(R.id.SdvMusicCover),
            coverSize,
            coverSize
        )
        // A missing user or nickname shows as empty text.
        itemView.findViewById<TextView>(R.id.tvName).text = like.user?.nickname ?: ""
        itemView.findViewById<TextView>(R.id.tvTime).run {
            text  = like.addTime
        }

        itemView.setOnClickListener { v: View ->
            like.song?.uniId?.let{PushSongActivity.start(context, it, true)};
        }

    }


    companion object {
        val layoutId = R.layout.view_item_like_notice
    }
}
