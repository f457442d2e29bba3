/*
 * Shows a paged list of like notices for the signed-in user. initData sets up the toolbar and
 * list, starts the spinner and sends the first request. loadLikeList sends the token and current
 * page off the main thread. It hands the result back on the main thread to handleResponse or
 * handleError. Both paths end in hideLoadingView, which clears the loading flag that onLoadMore
 * sets to hold back further requests; the shown code only ever appends to the adapter.
 */
package com.tornenor.main.relation.activities

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.common.views.BaseRecyclerView
import com.tornenor.main.relation.services.LikeNoticeService
import com.qmuiteam.qmui.widget.QMUILoadingView

import java.util.TreeMap

import rx.schedulers.Schedulers

import unnamed.ApiClient
import unnamed.CommentItemAnimator
import unnamed.LikeNoticeAdapter
import unnamed.PrefKeys
import unnamed.LikeNoticePage
import unnamed.ToastUtils
import unnamed.TypedResponse
import unnamed.UserSessionManager
import rx.android.schedulers.AndroidSchedulers

class LikeNoticesActivity : BaseActivity(), BaseRecyclerView.LoadListener {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LikeNoticesActivity::class.java))
        }
    }

    /**
     * Page number to request next; starts at 0 and takes the server's nextPageNumber after each
     * successful response.
     */
    private var page: Int = 0
    private var loading: Boolean = false
    /**
     * Set once the server reports the same next page as the one just requested, which stops
     * onLoadMore from fetching again.
     */
    private var finished: Boolean = false
    private val adapter = LikeNoticeAdapter()

    override fun getLayoutId(): Int {
        return R.layout.activity_like_notices
    }

    override fun initData() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.str_like)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                finish()
            }
        })


        findViewById<BaseRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<BaseRecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<BaseRecyclerView>(R.id.recyclerView).itemAnimator = CommentItemAnimator()
        findViewById<BaseRecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<BaseRecyclerView>(R.id.recyclerView).loadListener =this
        // hideLoadingView stops and hides this spinner after the first response or error.
        findViewById<QMUILoadingView>(R.id.loadingView).start()
        loadLikeList()
    }


    private fun loadLikeList() {
        val params = TreeMap<String, Any?>()
        params[PrefKeys.token] = UserSessionManager.getToken()
        params[PrefKeys.page] = page

        // The request runs on a new thread, and results and errors are delivered on the main
        // thread, so the handlers can touch views and the adapter directly.
        ApiClient.createRetrofit().create(LikeNoticeService::class.java)
                .getLikeList(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ songHistoryPageTypedResponse ->

                    handleResponse(songHistoryPageTypedResponse)

                }, { throwable ->
                    handleError(throwable)
                })

    }

    private fun handleError(e: Throwable) {
        e.printStackTrace()
        // A network error leaves page unchanged and does not update the empty view, so the next
        // onLoadMore asks for the same page again.
        ToastUtils.showToastResource(R.string.str_tips_get_liked_list_error_by_network)
        hideLoadingView()
    }

    private fun handleResponse(response: TypedResponse<LikeNoticePage>) {
        // Only code 200 is handled; any other code adds nothing but still reaches the spinner and
        // empty-view updates below.
        when (response.code) {
            200 -> {
                if (response.data != null) {
                    val list = response.data!!.data
                    // Example: after requesting page 2, a response with nextPageNumber 3 moves
                    // page to 3; a response with nextPageNumber 2 sets finished and page stays 2.
                    val nextPage = response.data!!.pagination!!.nextPageNumber!!
                    if (page == nextPage) {
                        finished = true
                    } else {
                        page = nextPage
                    }

                    // New items go after those from earlier pages; a null or empty list changes
                    // nothing.
                    if (list != null && list.isNotEmpty()) {
                        adapter.items.addAll(list)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }

        hideLoadingView()

        // The empty text shows only while no response has yet added any item.
        if (adapter.items.isEmpty()) {
            findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.empty).visibility = View.GONE
        }

    }


    private fun hideLoadingView() {
        // Cleared even when the loading view is not found, so every response or error unblocks
        // onLoadMore.
        loading = false
        val loadingView: QMUILoadingView? = findViewById(R.id.loadingView)
        loadingView?.let {
            loadingView.stop()
            loadingView.visibility = View.GONE
        }
    }

    /**
     * Pull-to-refresh does nothing here; the list only grows through onLoadMore.
     */
    override fun onRefresh() {

    }

    override fun onLoadMore() {
        // Skipped after the last page, while a request is in flight, or if page is negative.
        if (!finished && page >= 0 && !loading){
            loading = true
            loadLikeList()
        }
    }
}
