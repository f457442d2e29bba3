/*
 * Shows a profile screen with a header bound from user data and a three-column grid of collected
 * songs. It shows the signed-in user, or another user when a "user_id" extra is present. initViews
 * picks the matching pair of loaders. Each loader is an Rx request run off the main thread, and
 * its result is applied on the main thread. Song pages are fetched by cursor, and collectCursor,
 * loadingMore and allSongsLoaded together decide whether onLoadMore sends another request. Loaded
 * songs go into the adapter and are mirrored into songList. That list is handed to
 * CollectSongActivity when a song is opened and is replaced by request code 1006 results.
 */
package com.telbenex.main.setting.activities

import android.content.Context
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import cn.jpush.android.api.JPushInterface

import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import com.telbenex.main.common.views.BaseRecyclerView
import com.telbenex.main.login.LoginService

import java.util.HashSet
import java.util.TreeMap

import kotlinx.android.synthetic.main.activity_setting.*

import rx.schedulers.Schedulers

import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.AvatarUploadResult
import unnamed.Constants
import org.greenrobot.eventbus.EventBus
import unnamed.Music
import unnamed.MusicList
import unnamed.ScreenUtils
import unnamed.SongAdapter
import unnamed.SongOpenListener
import unnamed.SpaceItemDecoration
import org.greenrobot.eventbus.Subscribe
import unnamed.UserChangeEvent
import unnamed.UserSession

class SettingActivity : BaseActivity(), SongOpenListener, BaseRecyclerView.LoadListener {

    companion object {
        /**
         * Passed as the sequence arguments of the push service's alias and tag calls in
         * loadUserInfo.
         */
        val aliasSequence = 1001
        val tagsSequence = 1002

        fun start(context: Context, uid: String) {
            val intent = Intent(context, SettingActivity::class.java)
            intent.putExtra(Constants.Key.userIdKey(), uid)
            context.startActivity(intent)
        }
    }

    private val adapter = SongAdapter()
    private var songList: MusicList? = MusicList()
    /**
     * The cursor sent with the next songs request. It starts at 0 and is replaced by each new
     * cursor the server returns.
     */
    private var collectCursor = 0
    /**
     * True while a load-more request is in flight; the success and error handlers both clear it.
     */
    private var loadingMore = false
    private var decorationAdded = false
    private var user: AvatarUploadResult? = null
    /**
     * Blank means the signed-in user's own profile; otherwise it holds the other user's numeric
     * id.
     */
    private var userId = ""
    private var allSongsLoaded = false

    override val layoutId: Int = R.layout.activity_setting

    override fun initViews() {
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        userId = intent.getStringExtra("user_id") ?: ""
        if(userId.isNotBlank()) {
            // The own profile is loaded with the session token alone; another user's profile also
            // sends that user's id.
            loadOtherUserInfo(userId)
            loadOtherCollectSongs(userId)
        } else {
            loadUserInfo()
            loadCollectSongs()
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val layoutManager = GridLayoutManager(this, 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Items the adapter reports as full-span take all three columns; every other item
                // takes one.
                return if (adapter.isFullSpan(position)) layoutManager.spanCount else 1
            }
        }

        recycleLayout.layoutManager = layoutManager
        recycleLayout.adapter = adapter
        adapter.setOpenListener(this)
        recycleLayout.setLoadListener(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Adds the spacing decoration only once, at the first focus change, after the views have
        // been laid out. By then the action bar container's measured height can be added to the
        // third spacing value.
        if (!decorationAdded) {
            decorationAdded = true
            recycleLayout.addItemDecoration(SpaceItemDecoration(
                    ScreenUtils.dp(this, 10f),
                    ScreenUtils.dp(this, 23f),
                    ScreenUtils.dp(this, 24f) + action_bar_container.measuredHeight
            ))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only the own profile gets the settings menu.
        if(userId.isBlank()) {
            menuInflater.inflate(R.menu.menu_setting, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // The settings item opens MoreSettingActivity; any other item falls through to the
            // default handling.
            R.id.action_setting -> startActivity(Intent(this, MoreSettingActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    override fun openCollectSong(position: Int) {
        // Hands over the tapped position together with the current cursor and the songs loaded so
        // far.
        CollectSongActivity.start(this, userId, collectCursor, position, songList)
    }

    @Subscribe
    fun onEvent(event: UserChangeEvent) {
        // Only the signed-in user's own profile reloads; another user's header stays.
        if (userId.isBlank()) {
            loadUserInfo()
        }
    }

    override fun onRefresh() { }

    override fun onLoadMore() {
        // Skips the request while one is in flight or the cursor is negative. It also skips once
        // allSongsLoaded is set, which happens when the server returns the same cursor again.
        if(allSongsLoaded || collectCursor < 0 || loadingMore) return
        // Set before the request so repeated scroll callbacks cannot start a second one.
        loadingMore = true
        if(userId.isNotBlank()){
            loadOtherCollectSongs(userId)
        } else {
            loadCollectSongs()
        }
    }

    private fun loadUserInfo() {
        val params = TreeMap<String, Any>()
        params.put(Constants.Key.tokenKey(), UserSession.token())
        // The request runs on a new thread and the result is handled on the main thread, where the
        // adapter and views are touched.
        ApiClient.instance().create(LoginService::class.java)
                .userInfo(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    with(response) {
                        // A null response, a non-200 code or missing data leaves everything
                        // unchanged.
                        if (response == null || 200 != response.code || response.data == null) {
                            return@subscribe
                        }
                        user = data
                        // The user is saved to the session first, and the header is then bound
                        // from the session copy.
                        UserSession.saveUser(user!!)
                        applyUserInfo(UserSession.user()!!)

                        JPushInterface.setAlias(this@SettingActivity, aliasSequence, "jpush_" + user!!.id)
                        val tags = HashSet<String>()
                        // A missing gender, or any value other than 1, gives the tag "woman".
                        tags.add(if (user!!.profile!!.gender != null && user!!.profile!!.gender == 1) "man" else "woman")
                        JPushInterface.setTags(this@SettingActivity, tagsSequence, tags)
                    }
                }, { e: Throwable ->
                    e.printStackTrace()
                })
    }

    private fun loadOtherUserInfo(id: String) {
        val params = TreeMap<String, Any>()
        params.put(Constants.Key.tokenKey(), UserSession.token())
        // toInt needs a numeric id and throws NumberFormatException otherwise. That exception
        // happens before subscribing, so the error handler below never sees it.
        params.put(Constants.Key.otherUserIdKey(), id.toInt())
        ApiClient.instance().create(LoginService::class.java)
                .otherUserInfo(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    with(response) {
                        if (response == null || 200 != response.code || response.data == null) {
                            return@subscribe
                        }
                        applyUserInfo(data!!)
                    }
                }, { e: Throwable ->
                    e.printStackTrace()
                })
    }

    private fun loadCollectSongs() {
        val params = TreeMap<String, Any>()
        params.put(Constants.Key.tokenKey(), UserSession.token())
        params.put(Constants.Key.cursorKey(), collectCursor)
        ApiClient.instance().create(LoginService::class.java)
                .collectSongs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ({ response ->
                            var next: Int? = 0
                            with(response) {
                                if (response == null || 200 != response.code || response.data == null) {
                                    // Leaves only the with block, so the cursor is kept and
                                    // loadingMore is still cleared below.
                                    return@with
                                }
                                val musics = response.data!!.songs
                                // For example, cursor 0 is sent and 20 comes back, so
                                // collectCursor becomes 20. The next request sends 20, and if 20
                                // comes back again, paging stops.
                                next = response.data!!.pageInfo!!.cursor
                                if (musics != null && musics.isNotEmpty()) {
                                    appendSongs(musics)
                                }

                                // An unchanged cursor means no further page. It sets
                                // allSongsLoaded, which makes onLoadMore stop from then on.
                                if (collectCursor != next) {
                                    this@SettingActivity.collectCursor = next!!
                                } else {
                                    allSongsLoaded = true
                                }
                            }
                            loadingMore = false
                        }),{ e: Throwable ->
                            e.printStackTrace()
                            loadingMore = false
                        }
                )
    }

    private fun loadOtherCollectSongs(otherUserId: String) {
        val params = TreeMap<String, Any>()
        params.put(Constants.Key.tokenKey(), UserSession.token())
        params.put(Constants.Key.cursorKey(), collectCursor)
        // Same paging as loadCollectSongs, with the other user's id added to the request.
        params.put(Constants.Key.otherUserIdKey(), otherUserId.toInt())
        ApiClient.instance().create(LoginService::class.java)
                .otherCollectSongs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ({ response ->
                            var next: Int? = 0
                            with(response) {
                                if (response == null || 200 != response.code || response.data == null) {
                                    return@with
                                }
                                val musics = response.data!!.songs
                                next = response.data!!.pageInfo!!.cursor
                                if (musics != null && musics.isNotEmpty()) {
                                    appendSongs(musics)
                                }

                                if (collectCursor != next) {
                                    this@SettingActivity.collectCursor = next!!
                                } else {
                                    allSongsLoaded = true
                                }
                            }
                            loadingMore = false
                        }),{ e: Throwable ->
                            e.printStackTrace()
                            loadingMore = false
                        }
                )
    }

    private fun applyUserInfo(user: AvatarUploadResult) {
        adapter.bindUser(user)
    }

    private fun appendSongs(musics: List<Music>?) {
        if (musics != null && musics.isNotEmpty()) {
            adapter.songs.addAll(musics)
            // Keeps songList in step with the adapter, so openCollectSong passes every song loaded
            // so far.
            songList?.songs = adapter.songs
            adapter.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other results leave the list untouched.
        if(resultCode == RESULT_OK){
            when(requestCode){
                1006 -> {
                    // Missing data or a missing extra resets the cursor to 0.
                    collectCursor = data?.getIntExtra(Constants.Key.cursorKey(), 0) ?: 0
                    val musics = data?.getSerializableExtra(Constants.Key.songsKey()) as List<Music>?
                    adapter.songs.clear()
                    musics?.let { adapter.songs.addAll(it) }
                    songList?.songs = adapter.songs
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in initViews, so the destroyed activity no longer receives
        // UserChangeEvent.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }
}
