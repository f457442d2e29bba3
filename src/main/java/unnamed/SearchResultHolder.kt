/*
 * Binds a user search result: an avatar loaded at 64dp with a verified badge, the nickname, and
 * the introduction text. Tapping anywhere on the row opens SettingActivity for that user's uid.
 * The context is taken once from itemView and is used for the pixel conversion and for starting
 * the activity.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.tornenor.main.R
import com.tornenor.main.common.views.VAvatarImageView
import com.tornenor.main.setting.activities.SettingActivity

class SearchResultHolder(itemView: View) : BaseViewHolder(itemView) {

    val context: Context

    init {
        context = itemView.context
    }

    fun bindUser(userInfo:UserAccount, position: Int) {
        itemView.findViewById<VAvatarImageView>(R.id.VAvatar).loadAvatar(
            userInfo.avatar?.image.toString(),
            ScreenUtils.dp2px(context,64F))
        // The badge shows only when verified is exactly 1; any other value hides it.
        itemView.findViewById<VAvatarImageView>(R.id.VAvatar).setVerifiedVisible(userInfo.verified == 1)
        itemView.findViewById<TextView>(R.id.tvName).setText(userInfo.nickname.toString())
        // A null info or introduction shows empty text.
        itemView.findViewById<TextView>(R.id.tvIntroduction).setText(userInfo.info?.introduction ?: "")

        // The listener captures this bind's userInfo, so a recycled row opens the user it was last
        // bound to.
        itemView.setOnClickListener(object :View.OnClickListener{

            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                SettingActivity.startWithUid(context, userInfo.uid)
            }

        })
    }

}
