/*
 * Shows songs in a RecyclerView, each row a MusicItemViewHolder inflated from view_item_main
 * whatever the viewType. Binding runs only through the payload overload of onBindViewHolder: empty
 * payloads do a full bind, "all" also calls bindMusic, and any other payload marks the row as
 * playing and calls bindMusic alone. onViewRecycled and the next full bind share recycleSkipped
 * and playingPosition, so the playing row keeps its image and later gets bindMusic back.
 */
package unnamed

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tornenor.main.R
import com.tornenor.main.common.sketch.SketchImageView

class MusicAdapter(private val presenter: PlaybackServiceBinder, private val handler: Handler, private val callback: SongCardListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val musicList: MutableList<MusicItem> = ArrayList()

    fun setPauseListener(listener: ItemPauseListener) {
        mItemPauseListener = listener
    }

    /**
     * Must be set through setPauseListener before the first full bind, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mItemPauseListener: ItemPauseListener
    override fun getItemCount(): Int {
        return musicList.size
    }

    /**
     * Only payloads[0] is checked. Example: notifyItemChanged(3, "play") skips the full bind, sets
     * playingPosition to 3 and calls bindMusic on row 3, while notifyItemChanged(3) takes the
     * empty-payload branch.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {

        when (holder) {
            is MusicItemViewHolder -> when {
                payloads.isEmpty() -> {
                    holder.bind(musicList[position], position, presenter, mItemPauseListener)
                    Log.e("mainadpter", "bind-----" + position)
                    // Gives bindMusic back to the playing row whose recycling was skipped, then
                    // clears the flag so later full binds don't repeat it.
                    if (recycleSkipped && playingPosition == position) {
                        holder.bindMusic(musicList[position], presenter, handler)
                        recycleSkipped = false
                    }


                }
                payloads[0] == "all" -> {
                    holder.bind(musicList[position], position, presenter, mItemPauseListener)
                    holder.bindMusic(musicList[position], presenter, handler)

                }
                else -> {
                    Log.e("mainadpter", "bindPayload-----" + position + "-----" + musicList[position].bgUrl)

                    playingPosition = position
                    holder.bindMusic(musicList[position], presenter, handler)

                }
            }

        }


    }

    /**
     * Left empty: the payload overload is overridden without delegating here, so RecyclerView's
     * binding never reaches this one.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.e("mainadpter", "onCreateViewHolder-----" + viewType)

        return MusicItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_main, parent, false), callback)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (!released && holder is MusicItemViewHolder) {
            Log.e("mainadpter", "onViewRecycled-----" + holder.adapterPosition)
            // The playing holder skips image recycling and super and sets recycleSkipped, so the next
            // full bind restores its music.
            if (holder.adapterPosition == playingPosition) {
                recycleSkipped = true
                return
            }
            // Other rows free the giv_main bitmap; the !! throws if the layout lacks that view.
            BitmapUtil.recycle(holder.itemView.findViewById<SketchImageView>(R.id.giv_main)!!)
        }
        super.onViewRecycled(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is MusicItemViewHolder) {
            SubscriptionManager.getInstance().removeSubscription(holder.progressSubscription)
            SubscriptionManager.getInstance().removeSubscription(holder.lyricSubscription)
            // adapterPosition is -1 once the item is gone from the data, and indexing musicList
            // with it would throw.
            if (holder.adapterPosition > -1) {
                Log.e("mainadpter", "onViewDetachedFromWindow-----")
                holder.loadGif(musicList[holder.adapterPosition], "", false)
            }
        }
        Log.e("mainadpter", "onViewDetachedFromWindow-----" + holder.adapterPosition)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The cast holds because onCreateViewHolder only creates MusicItemViewHolder.
        if ((holder as MusicItemViewHolder).itemView != null) {
            holder.reset()
            Log.e("mainadpter", "onViewAttachedToWindow-----" + holder.adapterPosition)
        }
    }


    private var released: Boolean = false
    /**
     * recycleSkipped is set when onViewRecycled spares the playing row and cleared by that row's
     * next full bind; playingPosition -1 means no row is marked playing.
     */
    private var recycleSkipped: Boolean = false
    private var playingPosition: Int = -1

    interface ItemPauseListener {
        fun onItemPause(view: View, item: MusicItem, position: Int)
    }
}
