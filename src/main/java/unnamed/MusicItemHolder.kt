/*
 * Binds one song cell in the horizontal discover list: the name in a marquee view, the author, and
 * a cover loaded by Glide. Tapping the cell records an analytics event with the given name. It
 * then hands the whole list to AppHelper, together with the given type, and opens PlayerActivity
 * at this cell's position. For example, tapping the third cell starts playback at index 2 of the
 * list.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.collection.GrowingIO
import com.growingio.android.sdk.instrumentation.Instrumented
import com.tornenor.main.R
import com.tornenor.main.player.PlayerActivity
import com.tornenor.main.setting.views.AlwaysMarqueeTextView
import org.json.JSONObject

class MusicItemHolder(itemView: View) : BaseViewHolder(itemView) {
    val context: Context

    init {
        context = itemView.context
    }

    /**
     * The position both picks the cell's song and becomes the player's start index. The type is
     * stored as the discover type, and the name is sent only to analytics.
     */
    fun bindMusic(list: List<MusicItem>, position: Int, type: String, name: String) {
        val musicItem = list[position]
        itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).text = musicItem.name
        itemView.findViewById<TextView>(R.id.author).text = musicItem.author
        Glide.with(context)
            .asDrawable()
            .load(musicItem.coverImg)
            .into(itemView.findViewById<ImageView>(R.id.cover))
        val res = MusicResponse()
        res.items = list
        itemView.findViewById<FrameLayout>(R.id.layout)
            .setOnClickListener(object : View.OnClickListener {
                @Instrumented
                override fun onClick(v: View?) {
                    VdsAgent.onClick(this, v)
                    GrowingIO.getInstance()
                        .track(
                            "music_category_press",
                            JSONObject().put("music_category_enter", name)
                        )
                    val intent = Intent(context, PlayerActivity::class.java)
                    // The whole list is handed to AppHelper, not just the tapped song, so the
                    // player can move on from the start index.
                    AppHelper.get().setPlayList(res.items)
                    intent.putExtra("musicClickPosition", position)
                    intent.putExtra(
                        "playPageType",
                        PlaySource.DISCOVER.toString()
                    )
                    AppHelper.get().setDiscoverType(type)
                    intent.putExtra(PrefKeys.page, 0)
                    context.startActivity(intent)
                }
            })
    }

    companion object {
        /**
         * This is the song cell layout; it can be read from outside but reassigned only inside
         * this class.
         */
        var layoutId = R.layout.discover_horiz_list_item
            private set
    }

}
