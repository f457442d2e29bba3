/*
 * A RecyclerView adapter over a thread-safe list of like notices. Every row is bound through
 * LikeNoticeHolder with the notice and its position.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every row is a LikeNoticeHolder. items is public, so callers who change it must notify the
 * adapter themselves.
 */
class LikeNoticeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A copy-on-write list can be edited from any thread without breaking iteration, but the
     * adapter still needs notifying on the main thread.
     */
    val items = CopyOnWriteArrayList<LikeNotice>()
    /**
     * Holders of any other type are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LikeNoticeHolder) {
            holder.bind(items[position], position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Every view type inflates the same layout, since all rows are LikeNoticeHolders.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent!!.context).inflate(LikeNoticeHolder.layoutId, parent, false)
        return LikeNoticeHolder(view)
    }
}
