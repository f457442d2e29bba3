/*
 * Binds one discover module row: the title in the lyrics_cn font, the description, and a divider
 * that is hidden on the last row. Tapping the enter area opens PlayerActivity with the module's
 * full song list. A nested horizontal list shows at most ten of those songs. Each bind first gives
 * the enter area a no-op listener and then replaces it with the real one within the same call. The
 * player's song list is handed over through AppHelper, while the intent carries only the start
 * index, the source tag and page 0.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.collection.GrowingIO
import com.growingio.android.sdk.instrumentation.Instrumented
import com.tornenor.main.R
import com.tornenor.main.common.views.BaseRecyclerView
import com.tornenor.main.player.PlayerActivity
import org.json.JSONObject

class DiscoverListHolder(itemView: View) : BaseViewHolder(itemView) {
    val context: Context

    init {
        context = itemView.context
    }

    fun bindDiscover(discover: RecommendModule, last: Boolean) {
        itemView.findViewById<FrameLayout>(R.id.enter).setOnClickListener(NoOpClickListener)
        val typeface = ResourcesCompat.getFont(context, R.font.lyrics_cn);
        itemView.findViewById<TextView>(R.id.name).setText(discover.moduleName)
        itemView.findViewById<TextView>(R.id.name).setTypeface(typeface)
        itemView.findViewById<TextView>(R.id.description).setText(discover.moduleDescription)
        if (last) {
            // INVISIBLE rather than GONE keeps the divider's space, so the last row keeps the same
            // height as the others.
            itemView.findViewById<View>(R.id.line).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<View>(R.id.line).visibility = View.VISIBLE
        }

        // This wraps the module's complete song list, not the capped copy given to the adapter
        // below. With 15 songs, the row shows 10, but tapping enter plays all 15.
        val res = MusicResponse()
        res.items = discover.songs
        itemView.findViewById<FrameLayout>(R.id.enter)
            .setOnClickListener(object : View.OnClickListener {
                @Instrumented
                override fun onClick(v: View?) {
                    VdsAgent.onClick(this, v)
                    // The player starts at 0 unless the last discover type is this module type.
                    // In that case it resumes at the stored discover position.
                    var page = 0
                    if (PrefKeys.lastDiscoverType == discover.moduleType) {
                        page = PrefKeys.discoverPosition
                    }
                    GrowingIO.getInstance()
                        .track(
                            "music_category_press",
                            JSONObject().put("music_category_enter", discover.moduleName as String)
                        )
                    val intent = Intent(context, PlayerActivity::class.java)
                    // The playlist and discover type go to AppHelper before startActivity, so they
                    // are in place by the time PlayerActivity reads them.
                    AppHelper.get().setPlayList(res.items)
                    intent.putExtra("musicClickPosition", page)
                    intent.putExtra(
                        "playPageType",
                        PlaySource.DISCOVER.toString()
                    )
                    AppHelper.get().setDiscoverType(discover.moduleType)
                    intent.putExtra(PrefKeys.page, 0)
                    context.startActivity(intent)
                }
            })
        val adapter = ItemListAdapter()
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        val recyclerView = itemView.findViewById<BaseRecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = layoutManager
        // Holders are recycled and addItemDecoration stacks decorations, so this check keeps a
        // rebind from adding spacing a second time.
        if (recyclerView.getItemDecorationCount() == 0) {
            // 8dp and 20dp are converted to pixels and passed to SpacingItemDecoration in that
            // order.
            val actualItemSpacingPx = ScreenUtils.dp2px(context, 8F)
            val startEndSpacingPx = ScreenUtils.dp2px(context, 20F)
            recyclerView.addItemDecoration(SpacingItemDecoration(actualItemSpacingPx, startEndSpacingPx))
        }
        recyclerView.adapter = adapter
        val musigItems = discover.songs
        // Lists longer than ten are cut to the first ten. For 12 songs, indices 0–9 are copied
        // into a new ArrayList, so the adapter does not hold a view backed by the module's list.
        if ((musigItems?.size as Int) > 10) {
            val subMusigItems = (musigItems as ArrayList<MusicItem>).subList(0, 10)
            adapter.items = ArrayList(subMusigItems)
        } else {
            adapter.items = musigItems
        }
        // The adapter receives the module's type and name as strings along with its items, then
        // refreshes once.
        adapter.moduleType = discover.moduleType.toString()
        adapter.moduleName = discover.moduleName.toString()
        adapter.notifyDataSetChanged()
    }

    /** 空白点击监听  */
    private object NoOpClickListener : View.OnClickListener {
        @Instrumented
        override fun onClick(v: View?) {
            VdsAgent.onClick(this, v)

            // NO-OP
        }
    }

    companion object {
        /**
         * This is the row layout resource for this holder; only this class can reassign it.
         */
        var layoutId = R.layout.discover_list_item
            private set
    }
}
