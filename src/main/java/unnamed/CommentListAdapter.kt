/*
 * Adapts CommentItem rows to a RecyclerView, binding each through CommentViewHolder and passing
 * taps and long presses to an optional ItemClickListener given through setListener. Callers fill
 * the items list directly.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.concurrent.CopyOnWriteArrayList

import uikit.common.util.sys.ScreenUtil

class CommentListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listener: ItemClickListener? = null
    val items = CopyOnWriteArrayList<CommentItem>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentViewHolder) {
            holder.bind(items[position], position)

            holder.itemView.setOnClickListener {
                // layoutPosition is read at click time, so the index reflects any moves made after
                // binding. With no listener set, the click does nothing.
                listener?.let { l -> l.onItemClick(holder.itemView, holder.layoutPosition) }
            }
            holder.itemView.setOnLongClickListener {
                listener?.let { l -> l.onItemLongClick(holder.itemView, holder.layoutPosition) }
                // Returning false leaves the long press unconsumed.
                false
            }
            // Only the final row gets 50dp of bottom padding. The else branch resets it to zero
            // because a recycled view keeps the padding from its earlier bind.
            if (position == items.lastIndex) {//最后一条
                holder.itemView.setPadding(0, 0, 0, ScreenUtil.dip2px(50f))
            } else {
                holder.itemView.setPadding(0, 0, 0, 0)

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(CommentViewHolder.layoutId, parent, false)
        return CommentViewHolder(view)
    }

    fun setListener(listener: ItemClickListener) {
        this.listener = listener
    }

    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }
}
