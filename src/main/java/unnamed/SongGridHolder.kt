/*
 * Fills one grid cell with a song's name, author and cover. The cover is loaded through Glide,
 * cropped to a third of the screen width by 168dp, with a 10% thumbnail shown first. The text
 * colour marks whether this song is the one the play service is playing now. A tap passes the
 * bind-time position to a SongClickListener through SongClickHandler.
 */
package unnamed

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.tornenor.main.R
import com.tornenor.main.setting.views.AlwaysMarqueeTextView

class SongGridHolder(itemView: View) : BaseViewHolder(itemView) {

    private val context: Context = itemView.context
    /**
     * For example, if dp2px(30) gives 90 px on a 1080 px wide screen, each cell is (1080 - 90) / 3
     * = 330 px wide.
     */
    private val itemWidth: Int = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 30f)) / 3
    private val coverHeight: Int = ScreenUtils.dp2px(context, 168f)

    private val colorWhite: Int = ContextCompat.getColor(context, R.color.white)
    private val colorAccent: Int = ContextCompat.getColor(context, R.color.color_ff36b5)
    private val colorHighlight: Int = ContextCompat.getColor(context, R.color.color_a8b9ff)

    fun bind(song: MusicItem, position: Int,columnCount:Int, listener: SongClickListener) {
        itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).text = song.name
        itemView.findViewById<TextView>(R.id.author).text = song.author
        itemView.findViewById<ImageView>(R.id.cover).run {
            Glide.with(context)
                .load(song.coverImg)
                .override(itemWidth, coverHeight)
                .thumbnail(0.1f)
                .centerCrop()
                .into(this)
        }

        // Highlight the song that is currently playing
        val activeSongId = AppHelper.get().playService.currentSong?.uniId ?: ""

        // A match is by uniId, and a columnCount of exactly 1 picks the single-column colour.
        applyTextColor(song.uniId == activeSongId, columnCount == 1)


        // The handler captures position at bind time, so if items move without a rebind, the
        // reported position is stale.
        itemView.setOnClickListener(SongClickHandler(listener,position))
    }

    /**
     * Active cells in a single column use the highlight colour, and active cells in several
     * columns use the accent colour. Inactive cells are always reset to white, so recycled cells
     * drop an old highlight.
     */
    private fun applyTextColor(isActive: Boolean, isSingleColumn: Boolean) {
        if (isActive) {
            if (isSingleColumn) {
                itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).setTextColor(colorHighlight)
                itemView.findViewById<TextView>(R.id.author).setTextColor(colorHighlight)
            } else {
                itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).setTextColor(colorAccent)
                itemView.findViewById<TextView>(R.id.author).setTextColor(colorAccent)
            }
        } else {
            itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).setTextColor(colorWhite)
            itemView.findViewById<TextView>(R.id.author).setTextColor(colorWhite)
        }
    }

    /**
     * Forwards taps through BaseClickListener's onViewClick to the listener with the stored
     * position.
     */
    class SongClickHandler(private val listener: SongClickListener, private val position: Int) : BaseClickListener() {
        override fun onViewClick(v: View?) {
            listener.onSongClick(position)
        }
    }

    companion object {
        const val layoutId = R.layout.view_setting_like_grid
    }
}
