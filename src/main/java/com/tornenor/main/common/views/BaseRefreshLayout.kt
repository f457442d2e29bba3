/*
 * SwipeRefreshLayout that inflates its own BaseRecyclerView from XML and forwards pull-to-refresh
 * to a BaseRecyclerView.LoadListener, the same listener it passes on to that recycler view.
 */
package com.tornenor.main.common.views

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View

import com.tornenor.main.R

/**
 * 封装SwipeRefreshLayout,主要处理了自动加载跟下拉刷新
 */
class BaseRefreshLayout : SwipeRefreshLayout, SwipeRefreshLayout.OnRefreshListener {

	private var recyclerView: BaseRecyclerView? = null
	private var loadListener: BaseRecyclerView.LoadListener? = null

	/**
	 * Nothing is inflated here, so recyclerView stays null and setLoadListener only stores the
	 * listener.
	 */
	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		View.inflate(context, R.layout.view_base_recycler_view, this)
		recyclerView = findViewById<BaseRecyclerView>(R.id.recycler_view)
		// Registers itself, so swipe gestures arrive at onRefresh below.
		setOnRefreshListener(this)
		setProgressBackgroundColorSchemeResource(android.R.color.white)
		setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light)
	}

	/**
	 * SwipeRefreshLayout下拉刷新监听
	 */
	override fun onRefresh() {
		// Does nothing until setLoadListener has been called.
		loadListener?.onRefresh()
	}

	fun setLoadListener(loadListener: BaseRecyclerView.LoadListener) {
		this.loadListener = loadListener
		recyclerView?.setLoadListener(loadListener)
	}

}
