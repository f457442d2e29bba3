package unnamed

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class ItemListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    var items = mutableListOf<MusicItem>()
    var title = ""
    var subtitle = ""

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MusicItemHolder)
            // Binds with the whole list and index, plus the adapter-wide title and subtitle.
            holder.bindMusic(items,position,title,subtitle)
    }

    override fun getItemCount(): Int {
        // One row per item; no header offset.
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, layoutId: Int): RecyclerView.ViewHolder {
        val view = View.inflate(parent.context, MusicItemHolder.layoutId,null)
        return MusicItemHolder(view)
    }
}
