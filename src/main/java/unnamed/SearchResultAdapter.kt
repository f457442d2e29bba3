/*
 * Lists UserAccount search results, each row a SearchResultHolder inflated into the parent. The
 * items live in a copy-on-write list, so an iteration works on a snapshot taken when it starts.
 * Contents change only through replaceItems and clearItems, and each of them sends its own change
 * notifications.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.tornenor.main.R
import java.util.concurrent.CopyOnWriteArrayList

class SearchResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items =  CopyOnWriteArrayList<UserAccount>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.view_item_search_result, parent, false)
        return SearchResultHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SearchResultHolder) {
            holder.bindUser(items[position], position)
        }
    }

    /**
     * The list is emptied and fully refreshed, then the new items are announced as inserted at 0.
     * For example, with 3 old and 5 new results, the list refreshes empty and then inserts
     * positions 0–4.
     */
    fun replaceItems(pList: List<UserAccount>) {
        items.clear()
        notifyDataSetChanged()
        items.addAll(pList)
        notifyItemRangeInserted(0, pList.size)
    }

    fun clearItems(){
        // The size is read before clearing, so the removed range covers the old count; an empty
        // list gives a zero-length range.
        notifyItemRangeRemoved(0,items.size)
        items.clear()
    }
}
