/*
 * Holds songs in a CopyOnWriteArrayList that callers change directly through items, and reads that
 * list for counts and binding. columnCount and the listeners are passed to each holder only when
 * it is bound. The adapter makes no notify calls, so changes show only on rows bound after the
 * change.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.tornenor.main.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * layoutType 0 builds SongListHolder rows; any other value builds SongGridHolder. viewType is
 * ignored, so every row uses one layout.
 */
class SongListAdapter(private val layoutType: Int, private var columnCount: Int,private val listener: SongClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var clickListener: OnItemClickListener? = null
    val items = CopyOnWriteArrayList<MusicItem>()


    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Holders are dispatched by their runtime type; a holder of any other type is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SongListHolder) {
            // Only SongListHolder receives the item click listener.
            holder.bind(items[position], position, columnCount,listener, clickListener)
        } else if (holder is SongGridHolder) {
            holder.bind(items[position], position, columnCount,listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (layoutType == 0) {
            return SongListHolder(LayoutInflater.from(parent.context).inflate(SongListHolder.layoutId, parent, false))
        } else {
            return SongGridHolder(LayoutInflater.from(parent.context).inflate(SongGridHolder.layoutId, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only the field changes, so rows already on screen keep the old colour scheme until they are
     * rebound.
     */
    fun setColumnCount(columnCount: Int) {
        this.columnCount = columnCount
    }

    /**
     * This replaces any earlier listener, and it reaches only SongListHolder rows bound after the
     * call.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.clickListener = listener
    }
}
