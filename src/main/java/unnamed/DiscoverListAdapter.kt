/*
 * Shows a header built from headData at position 0, followed by one row per RecommendModule, so
 * each adapter position is its item index plus one.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class DiscoverListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val headViewType = 1
    private val itemViewType = 2
    var items: MutableList<RecommendModule> = mutableListOf()
    var headData: RecommendResponse = RecommendResponse()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headViewType) {
            val view = LayoutInflater.from(parent.context).inflate(RecommendHeaderViewHolder.layoutId,parent,false)
            RecommendHeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(DiscoverListHolder.layoutId,parent,false)
            DiscoverListHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0){
            headViewType
        }else{
            itemViewType
        }
    }

    override fun getItemCount(): Int {
        // The extra slot is the header, which appears even when items is empty.
        return items.size +1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecommendHeaderViewHolder){
            holder.bind(headData)
        }
        // Shifts back by one for the header and flags the last row. With 3 items, positions 1 to 3
        // read items 0 to 2, and only position 3 passes true.
        if (holder is DiscoverListHolder) holder.bindDiscover(items[position -1], position == items.size )
    }

}
