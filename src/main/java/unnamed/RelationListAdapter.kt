/*
 * Shows UserSummary entries, one FollowHolder per row inflated from relation_own_list_item.
 * Callers fill the public items list directly. The adapter has no method that changes the list or
 * sends notifications, so that is left to whoever modifies items.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.tornenor.main.R

class RelationListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<UserSummary>()
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates FollowHolder, so every bound row passes this check.
        if (holder is FollowHolder) {
            holder.bind(items[position])
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View.inflate(parent!!.context, R.layout.relation_own_list_item, null)
        return FollowHolder(view)
    }
}
