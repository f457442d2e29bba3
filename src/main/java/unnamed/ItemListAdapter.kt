/*
 * Lists MusicItem rows through MusicItemHolder. Each holder gets the whole list, its index, and
 * the adapter-wide moduleType and moduleName, which callers assign alongside items.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class ItemListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    var items = mutableListOf<MusicItem>()
    var moduleType = ""
    var moduleName = ""

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MusicItemHolder)
            // Binds with the whole list and index, plus the adapter-wide module type and name.
            holder.bindMusic(items,position,moduleType,moduleName)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated with no parent, so the returned view is not attached here; RecyclerView adds it
        // itself.
        val view = View.inflate(parent.context, MusicItemHolder.layoutId,null)
        return MusicItemHolder(view)
    }
}
