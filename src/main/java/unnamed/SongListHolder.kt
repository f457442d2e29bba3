/*
 * Fills one song row: its name and author, a cover loaded through Glide at a fixed square size,
 * text colours from the play state, and click handlers for the row and its delete button. Each
 * handler is a small listener class that captures the row's position when bound and forwards it.
 * Views are looked up again on every bind rather than kept in fields.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.tornenor.main.R
import com.tornenor.main.setting.views.AlwaysMarqueeTextView

/**
 * Binds one MusicItem row. Text colour depends on whether the row is the play service's current
 * song and whether playState is 1.
 */
class SongListHolder(itemView: View) : BaseViewHolder(itemView) {

    private val context = itemView.context
    /**
     * Computed once per holder. Each cover is then requested at this fixed square size instead of
     * per bind.
     */
    private val coverSize = ScreenUtils.dp2px(context, 60f)
    private val defaultColor = ContextCompat.getColor(context, R.color.white)
    private val highlightColor = ContextCompat.getColor(context, R.color.color_ff36b5)
    private val playingColor = ContextCompat.getColor(context, R.color.color_a8b9ff)

    /**
     * The position is captured into the listeners now. Rows must be rebound after items move, or
     * taps report an old index.
     */
    fun bind(
        song: MusicItem,
        position: Int,
        playState: Int,
        listener: SongClickListener,
        itemClickListener: SongListAdapter.OnItemClickListener?
    ) {
        itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).text = song.name
        itemView.findViewById<TextView>(R.id.author).text = song.author

        // The cover's view context is used, so the load is tied to that view's lifecycle.
        val request = Glide.with(itemView.findViewById<ImageView>(R.id.cover).context)
            .load(song.coverImg)
            .override(coverSize, coverSize)
            .thumbnail(0.1f)
        request.into(itemView.findViewById<ImageView>(R.id.cover))

        // Update text colors based on playing state
        val songUniId = song.uniId
        // The ?. chain gives the fallback when the service has no current song, so bind does not
        // throw there.
        val currentUniId = AppHelper.get().playService.currentSong?.uniId ?: ""
        // The current song is matched by uniId, and playState 1 counts as playing.
        updateTextColors(songUniId == currentUniId, playState == 1)

        // Handle delete button
        itemView.findViewById<AppCompatButton>(R.id.btnDelete).setOnClickListener(
            DeleteClickListener(itemClickListener, position)
        )

        // Handle item click
        itemView.findViewById<ConstraintLayout>(R.id.main).setOnClickListener(
            ItemClickListener(listener, position)
        )
    }

    /**
     * Update text colors based on playing state
     */
    private fun updateTextColors(isCurrent: Boolean, isPlaying: Boolean) {
        // Every branch sets both views. A recycled row never keeps the previous song's colour.
        // Current and playing uses playingColor, current but not playing uses highlightColor, and
        // any other row uses defaultColor.
        if (isCurrent) {
            if (isPlaying) {
                itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).setTextColor(playingColor)
                itemView.findViewById<TextView>(R.id.author).setTextColor(playingColor)
            } else {
                itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).setTextColor(highlightColor)
                itemView.findViewById<TextView>(R.id.author).setTextColor(highlightColor)
            }
        } else {
            itemView.findViewById<AlwaysMarqueeTextView>(R.id.name).setTextColor(defaultColor)
            itemView.findViewById<TextView>(R.id.author).setTextColor(defaultColor)
        }
    }

    /**
     * Each bind creates new listeners, replacing the ones set before.
     */
    class DeleteClickListener(
        private val itemClickListener: SongListAdapter.OnItemClickListener?,
        private val position: Int
    ) : View.OnClickListener {
        /**
         * A null itemClickListener makes the delete tap do nothing.
         */
        override fun onClick(v: View?) {
            itemClickListener?.onItemClick(position)
        }
    }

    /**
     * Takes the row tap rather than the delete button.
     */
    class ItemClickListener(
        private val listener: SongClickListener,
        private val position: Int
    ) : BaseClickListener() {
        /**
         * Runs through BaseClickListener, which decides whether a tap reaches onViewClick.
         */
        override fun onViewClick(view: View) {
            listener.onSongClick(position)
        }
    }

    companion object {
        /**
         * The row layout whose ids bind looks up. Every id used there must exist in it.
         */
        val layoutId = R.layout.view_item_song_list
    }
}
