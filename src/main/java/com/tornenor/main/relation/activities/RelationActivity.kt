/*
 * Shows one user's list of followers or of followed users, chosen by the uid and type extras
 * passed to start. initData picks the toolbar title and empty-view text, wires the refresh layout
 * and list, then loads the first page. The initial load, refresh and load-more all go through
 * loadRelations. handleResponse replaces the list unless the request came from onLoadMore, which
 * it detects through the loading flag. updateLoadingState ends every request, whether it succeeded
 * or failed.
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
import com.tornenor.main.common.views.BaseRefreshLayout
import com.tornenor.main.relation.services.RelationService

import java.util.TreeMap

import rx.schedulers.Schedulers

import unnamed.ApiClient
import unnamed.FanListResponse
import unnamed.PrefKeys
import unnamed.RelationListAdapter
import unnamed.TypedResponse
import unnamed.UserSessionManager
import rx.android.schedulers.AndroidSchedulers

class RelationActivity : BaseActivity(), BaseRecyclerView.LoadListener {

    companion object {
        fun start(context: Context, uid: String, type: Int) {
            val intent = Intent(context, RelationActivity::class.java)
            intent.putExtra(PrefKeys.userId, uid)
            intent.putExtra(PrefKeys.relation, type)
            context.startActivity(intent)
        }
    }

    private val adapter = RelationListAdapter()
    /**
     * True only while an onLoadMore request is in flight; handleResponse reads it to decide
     * between appending and replacing.
     */
    private var loading = false
    /**
     * Set on every pause and never cleared in this class, so each resume after the first pause
     * runs a full refresh.
     */
    private var needsReload = false
    private var page: Int = 0
    private var type: Int = 0 // 0粉丝，1关注
    private var uid: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_own_follow
    }

    override fun initData() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                finish()
            }
        })

        // A missing uid falls back to an empty string, so the uid as String cast in loadRelations
        // does not fail.
        uid = intent.getStringExtra(PrefKeys.userId) ?: ""
        type = intent.getIntExtra(PrefKeys.relation, 0)

        // Four combinations: the signed-in user's own list or another user's, crossed with type 0
        // or any other type value.
        if (uid == UserSessionManager.getUserId()) {
            if (type == 0) {
                findViewById<TextView>(R.id.toolbar_title).text =
                    resources.getString(R.string.str_relation_fans)
                findViewById<TextView>(R.id.empty).text =
                    resources.getString(R.string.str_fans_empty)
            } else {
                findViewById<TextView>(R.id.toolbar_title).text =
                    resources.getString(R.string.str_relation_no_follow)
                findViewById<TextView>(R.id.empty).text =
                    resources.getString(R.string.str_follow_empty)
            }
        } else {
            if (type == 0) {
                findViewById<TextView>(R.id.toolbar_title).text =
                    resources.getString(R.string.str_relation_other_fans)
                findViewById<TextView>(R.id.empty).text =
                    resources.getString(R.string.str_other_fans_empty)
            } else {
                findViewById<TextView>(R.id.toolbar_title).text =
                    resources.getString(R.string.str_relation_other_follow)
                findViewById<TextView>(R.id.empty).text =
                    resources.getString(R.string.str_other_follow_empty)
            }
        }

        findViewById<BaseRefreshLayout>(R.id.refreshLayout).setLoadListener(this)
        findViewById<BaseRecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)
        findViewById<BaseRecyclerView>(R.id.recycler_view).adapter =
            adapter

        loadRelations()
    }

    override fun onRefresh() {
        // Restarting at page 0 with loading still false makes handleResponse clear the adapter
        // before adding the first page.
        page = 0
        loadRelations()
    }

    private fun updateLoadingState() {
        // Runs after every response and error, so the refresh spinner stops and load-more is
        // unblocked even when the request failed.
        findViewById<BaseRefreshLayout>(R.id.refreshLayout)?.setRefreshing(false)
        loading = false
        if (adapter.items.size == 0) {
            findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.empty).visibility = View.GONE
        }

    }

    override fun onLoadMore() {
        // Paging starts only once more than 10 items are shown; with exactly 10 items, for
        // example, onLoadMore does nothing.
        if (page >= 0 && !loading && adapter.items.size > 10) {
            loading = true
            loadRelations()
        }
    }

    /**
     * 加载粉丝/关注列表
     */
    private fun loadRelations() {
        // Every value goes to the server as a string, including page and type.
        val map = TreeMap<String, String>()
        map["token"] = UserSessionManager.getToken()
        map["uid"] = uid as String
        map["page"] = page.toString()
        map["type"] = type.toString()
        val relationService =
            ApiClient.createRetrofit().create(RelationService::class.java)
        relationService.showRelation(map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response -> handleResponse(response) },
                { throwable -> handleError(throwable) }
            )

    }

    /**
     * The throwable is ignored; the user sees no message, only the loading state and empty view
     * are updated.
     */
    private fun handleError(e: Throwable) {
        updateLoadingState()
    }

    private fun handleResponse(response: TypedResponse<FanListResponse>?) {
        if (response != null) {
            if (200 == response.code && response.data != null) {
                val list = response.data!!.items
                if (list != null) {
                    // loading is false for the initial load and for refreshes, so those replace
                    // the list; a response to onLoadMore appends.
                    if (!loading) {
                        adapter.items.clear()
                    }
                    adapter.items.addAll(list)
                    adapter.notifyDataSetChanged()
                }
                // page takes the server's next page even when the item list is null, and the next
                // onLoadMore requests that page.
                page = response.data!!.pagination!!.nextPageNumber!!
            }
        }

        updateLoadingState()
    }

    override fun onResume() {
        super.onResume()
        // The first resume does not refresh, because needsReload only becomes true in onPause.
        if (needsReload) {
            onRefresh()
        }
    }

    override fun onPause() {
        super.onPause()
        needsReload = true
    }
}
