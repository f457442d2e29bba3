/*
 * Shows songs for the player in a RecyclerView, each row a SongViewHolder inflated from
 * view_item_main_player. Only the payload overload of onBindViewHolder binds: empty payloads do a
 * full bind, "all" adds bindMusic, and any other payload marks the row as playing and calls
 * bindMusic alone. recycleSkipped and playingPosition link onViewRecycled to the next full bind,
 * so the playing row keeps its image and gets bindMusic again. On detach, the holder's progress
 * and seek subscriptions are removed.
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

class PlayerAdapter(private val presenter: PlaybackServiceBinder, private val handler: Handler, private val callback: SongCardListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val musicList: MutableList<MusicItem> = ArrayList()

    interface PlayerItemPauseListener {
        fun onItemPause(view: View, item: MusicItem, position: Int)
    }

    fun setPauseListener(listener: PlayerItemPauseListener) {
        mItemPauseListener = listener
    }

    /**
     * Call setPauseListener before any full bind; a read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mItemPauseListener: PlayerItemPauseListener

    override fun getItemCount(): Int {
        return musicList.size
    }

    /**
     * Only the first payload picks the branch. Example: notifyItemChanged(5, "pos") sets
     * playingPosition to 5 and calls only bindMusic, while notifyItemChanged(5, "all") runs both
     * bind and bindMusic.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {

        when (holder) {
            is SongViewHolder -> when {
                payloads.isEmpty() -> {
                    holder.bind(musicList[position], position, presenter, mItemPauseListener)
                    Log.e("mainadpter", "bind-----" + position)
                    // Gives bindMusic back, once, to the playing row that onViewRecycled spared,
                    // by clearing the flag afterward.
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
     * Stays empty because the overridden payload overload never delegates to it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.e("mainadpter", "onCreateViewHolder-----" + viewType)

        return SongViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_main_player, parent, false), callback)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (!released && holder is SongViewHolder) {
            Log.e("mainadpter", "onViewRecycled-----" + holder.adapterPosition)
            // The playing holder skips image recycling and super and sets recycleSkipped, so the next
            // full bind restores its music.
            if (holder.adapterPosition == playingPosition) {
                recycleSkipped = true
                return
            }
            // Rows that are not playing have their giv_main bitmap freed; the !! throws if that
            // view is missing.
            BitmapUtil.recycle(holder.itemView.findViewById<SketchImageView>(R.id.giv_main)!!)
        }
        super.onViewRecycled(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is SongViewHolder) {
            SubscriptionManager.getInstance().removeSubscription(holder.progressSubscription)
            SubscriptionManager.getInstance().removeSubscription(holder.seekSubscription)
            // Skips rows already removed from the data: their adapterPosition is -1, which would
            // throw as a list index.
            if (holder.adapterPosition > -1) {
                Log.e("mainadpter", "onViewDetachedFromWindow-----")
                holder.loadGif(musicList[holder.adapterPosition], "", false)
            }
        }
        Log.e("mainadpter", "onViewDetachedFromWindow-----" + holder.adapterPosition)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // onCreateViewHolder only builds SongViewHolder, so this cast holds.
        if ((holder as SongViewHolder).itemView != null) {
            holder.reset()
            Log.e("mainadpter", "onViewAttachedToWindow-----" + holder.adapterPosition)
        }
    }

    private var released: Boolean = false
    /**
     * Both start unset: recycleSkipped is false and playingPosition is -1 until a payload bind
     * other than "all" marks a row.
     */
    private var recycleSkipped: Boolean = false
    private var playingPosition: Int = -1
}
