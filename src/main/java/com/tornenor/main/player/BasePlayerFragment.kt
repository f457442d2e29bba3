/*
 * initData reads the page source and start position from the arguments and fills the PlayerAdapter
 * from AppHelper. It attaches a ListPagerHelper so the RecyclerView turns one page at a time, then
 * starts the PlaybackServiceBinder. Playback begins when a PlayPageTypeBox for this source
 * arrives, and again on each page the helper reports through onPageSelected. EventBus events drive
 * the rest: a PlayerDataHolder appends or replaces songs, and the page-type events move one page
 * forward or back, but only when their source matches this fragment's. The fragment stays
 * registered with EventBus from initData until onDestroyView.
 */
package com.tornenor.main.player

import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AppHelper
import unnamed.CountDownManager
import unnamed.SongCardListener
import unnamed.ItemEventListener
import unnamed.ListPagerHelper
import unnamed.LyricUrlResolver
import unnamed.MusicItem
import unnamed.MusicItemViewHolder
import unnamed.PlayPageTypeBox
import unnamed.PlayPageTypeCarrier
import unnamed.PlayPageTypeHolder
import unnamed.PlayPageTypeWrapper
import unnamed.PlaySource
import unnamed.PlaybackListener
import unnamed.PlaybackServiceBinder
import unnamed.PlayerAdapter
import unnamed.PlayerCallback
import unnamed.PlayerDataHolder
import unnamed.PopupCloseClickListener
import unnamed.PopupDismissClearListener
import unnamed.ThreadUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The full-screen player's pages: one song card per song of the list the opener handed over
 * (AppHelper's play list, or the service's own queue with isNotGetMusicList), turned one page at a
 * time. The settled page plays through PlaybackService under the page's source; reaching the last
 * page asks the host for more.
 */
class BasePlayerFragment : BaseFragment(), ListPagerHelper.ListItemListener, SongCardListener {

    /** The current page's listener; the player's "more" button hands it the popup's anchor. */
    var currentListener: PlaybackListener? = object : PlaybackListener {
        override fun onProgressChanged(progress: Int, duration: Int, isCommonProgressUpdate: Boolean) =
            showMorePopup(progress, duration)

        override fun onPlayStateChanged(isPlaying: Boolean, musicId: String) {}
    }

    private val handler = Handler()
    private lateinit var binder: PlaybackServiceBinder
    private lateinit var adapter: PlayerAdapter
    private lateinit var list: RecyclerView
    /**
     * Which list this page plays. Events for any other source are ignored, and this value is
     * stored on the service as currentKey.
     */
    private lateinit var source: PlaySource
    /**
     * Index of the settled page; page moves and re-plays start from it.
     */
    private var current = 0

    override fun getLayoutId() = R.layout.fragment_player

    override fun initData() {
        EventBus.getDefault().register(this)
        val args = arguments!!
        // A missing playPageType falls back to MAIN; an unknown name makes valueOf throw
        // IllegalArgumentException.
        source = PlaySource.valueOf(args.getString("playPageType") ?: PlaySource.MAIN.toString())
        // Defaults to 0 when the argument is absent.
        current = args.getInt("musicClickPosition")
        binder = PlaybackServiceBinder(context!!, source)
        adapter = PlayerAdapter(binder, handler, this)
        adapter.setPauseListener(object : PlayerAdapter.PlayerItemPauseListener {
            override fun onItemPause(view: View, item: MusicItem, position: Int) {
                val service = binder.service ?: return
                // Toggles playback, then reads the new state: the clicked view is hidden while
                // playing and shown while paused.
                if (service.isPlaying) service.pause() else service.play()
                view.visibility = if (service.isPlaying) View.GONE else View.VISIBLE
            }
        })
        // isNotGetMusicList reuses the service's own queue; a null list, as when there is no
        // service, leaves the adapter empty.
        val songs = if (args.getBoolean("isNotGetMusicList")) AppHelper.get().playService?.playlist else AppHelper.get().playList
        adapter.musicList.addAll(songs ?: emptyList())
        list = view!!.findViewById(R.id.player_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        val decorHelper = ListPagerHelper()
        // The helper and the list start at the same index, so the first page is the clicked song.
        decorHelper.setSelectedIndex(current)
        decorHelper.setItemListener(this)
        decorHelper.attachTo(list)
        list.scrollToPosition(current)
        binder.start()
    }

    override fun onPageSelected(index: Int) {
        current = index
        (activity as PlayerCallback).onPageChanged(index)
        play(index)
        // With 10 songs, settling on index 9 asks the host for more; new songs arrive as a
        // PlayerDataHolder.
        if (index == adapter.musicList.size - 1) {
            (activity as PlayerCallback).onLoadMore()
        }
    }

    /**
     * Plays the page's song unless it is already the service's song in the page's queue, and shows
     * its lyrics.
     */
    private fun play(index: Int) {
        // With no service connected, nothing plays here; play runs again from the PlayPageTypeBox
        // handler or the next page change.
        val service = binder.service ?: return
        if (index !in adapter.musicList.indices) return
        val music = adapter.musicList[index]
        // The page's view holder becomes the service's player listener, so playback updates reach
        // that page.
        val page = list.findViewHolderForAdapterPosition(index) as? ItemEventListener
        if (page == null) {
            // The service can connect before the first layout: play once the page is laid out.
            list.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    // The listener is removed first so the retry runs for one layout only; if the
                    // holder is still missing, play registers a new one.
                    list.removeOnLayoutChangeListener(this)
                    play(index)
                }
            })
            return
        }
        service.setPlayerListener(page)
        // Playback restarts only when the source, the song or the queue differs, so re-selecting
        // the playing page leaves it untouched. Kotlin's != uses equals, so an equal but separate
        // list counts as the same queue.
        if (service.currentKey != source || service.currentSong?.uniId != music.uniId || service.playlist != adapter.musicList) {
            service.currentKey = source
            // A copy is handed over, so later changes to the adapter's list leave the service's
            // queue as it was.
            service.playList(CopyOnWriteArrayList(adapter.musicList), index)
        }
        // Lyrics are fetched off the main thread and only while lyricLines is null. Returning to
        // the page before the first fetch finishes starts another fetch.
        if (music.lyricLines == null) ThreadUtils.runInBackground(Runnable {
            music.lyricLines = LyricUrlResolver.getInstance().resolve(music.lyricsUrl)
            music.tranLrcList = LyricUrlResolver.getInstance().resolve(music.translationUrl)
            // The "lrc" payload lets the adapter refresh just the lyrics; the bounds check skips
            // the refresh if the list shrank in the meantime.
            ThreadUtils.runOnMainThread(Runnable { if (index < adapter.itemCount) adapter.notifyItemChanged(index, "lrc") })
        })
    }

    private fun move(index: Int) {
        // Out-of-range targets are ignored, so moving past the last or first page does nothing.
        if (index in adapter.musicList.indices) {
            list.smoothScrollToPosition(index)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayPageTypeBox) {
        // Events for other sources are dropped, so only this player's pages react.
        if (event.playPageType == source) {
            (activity as PlayerCallback).onPageChanged(current)
            play(current)
            // The post runs after the list's pending layout, so the current page's holder exists
            // when its comments open.
            if (arguments!!.getBoolean("autoShowComment") && current in adapter.musicList.indices) {
                list.post { (list.findViewHolderForAdapterPosition(current) as? MusicItemViewHolder)?.openComments(adapter.musicList[current]) }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayerDataHolder) {
        val result = event.playerData
        // A refresh replaces the list and restarts from the first song; otherwise the songs are
        // appended and playback stays where it is.
        if (result.isRefresh) {
            adapter.musicList.clear()
            current = 0
        }
        adapter.musicList.addAll(result.musicList)
        adapter.notifyDataSetChanged()
        if (result.isRefresh) {
            list.scrollToPosition(0)
            play(0)
        }
    }

    /** A song of this page's list played to its end, or the player skipped on or back. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayPageTypeHolder) {
        // Scrolls on to the next page; on the last page move ignores it.
        if (event.playPageType == source) move(current + 1)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayPageTypeCarrier) {
        if (event.playPageType == source) move(current + 1)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayPageTypeWrapper) {
        // One page back; on the first page nothing happens.
        if (event.playPageType == source) move(current - 1)
    }

    /** The current song's popup: the sleep timer, shown under the "more" button at (x, y). */
    private fun showMorePopup(x: Int, y: Int) {
        val content = LayoutInflater.from(context).inflate(R.layout.pop_window_player_more, null)
        val popup = PopupWindow(content, RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT, true)
        val left = content.findViewById<TextView>(R.id.tvTimerLeft)
        val timer = CountDownManager.getInstance()
        // The timer is shared; its ticks update this popup's remaining-time text.
        timer.setListener(object : CountDownManager.TickListener {
            override fun onTick(millis: Long) {
                // Whole minutes plus one: 125000 ms shows 3, and exactly 60000 ms shows 2.
                left.text = getString(R.string.str_sleep_timer_left, millis / 60000 + 1)
            }

            override fun onFinish() {
                left.text = ""
            }
        })
        val options = mapOf(R.id.tvTimerOff to CountDownManager.Duration.NO, R.id.tvTimer10 to CountDownManager.Duration.TEN,
            R.id.tvTimer20 to CountDownManager.Duration.TWENTY, R.id.tvTimer30 to CountDownManager.Duration.THIRTY,
            R.id.tvTimer60 to CountDownManager.Duration.SIXTY, R.id.tvTimer90 to CountDownManager.Duration.NINETY)
        for ((id, duration) in options) {
            content.findViewById<View>(id).setOnClickListener {
                // The off option resets the timer; any other option starts it with that duration.
                // Either way the popup then closes.
                if (duration == CountDownManager.Duration.NO) timer.reset() else timer.setDuration(duration)
                popup.dismiss()
            }
        }
        content.findViewById<View>(R.id.tvTimerClose).setOnClickListener(PopupCloseClickListener(popup))
        popup.setOnDismissListener(PopupDismissClearListener(popup))
        // x and y are offsets from the top-left of the list's window.
        popup.showAtLocation(list, Gravity.TOP or Gravity.START, x, y)
    }

    /**
     * Interface callbacks that this page ignores.
     */
    override fun setRefreshEnabled(enabled: Boolean) {}

    override fun onErrorInfo(code: Int, position: Int, text: String?) {}

    override fun onDestroyView() {
        // Unregistered along with the view, so events stop reaching a fragment whose list is gone.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
