/*
 * Swipe-to-refresh container that, when inflated from XML, adds an inner recycler view and passes
 * refresh gestures and a shared load listener on to it. A swipe has no effect until
 * setLoadListener has been called.
 */
package com.telbenex.main.common.views

import android.content.Context
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View
import com.tornenor.main.R
import unnamed.ResIds

class BaseRefreshLayout: SwipeRefreshLayout, SwipeRefreshLayout.OnRefreshListener {

    // Only set when the layout is inflated through the attrs constructor
    private var recyclerView: BaseRecyclerView? = null

    private var loadListener: BaseRecyclerView.LoadListener? = null

    /**
     * Inflates nothing and registers no refresh listener, so swipes reach no listener and
     * setLoadListener only stores it.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_base_recycler_view, this)

        recyclerView = findViewById(ResIds.id.recycler_view)

        setOnRefreshListener(this)

        setColorSchemeColors(ActivityCompat.getColor(context, R.color.orange),
                ActivityCompat.getColor(context, R.color.green),
                ActivityCompat.getColor(context, R.color.blue))
    }

    override fun onRefresh() {
        // Does nothing until setLoadListener has stored a listener.
        loadListener?.onRefresh()
    }

    fun setLoadListener(loadListener: BaseRecyclerView.LoadListener) {
        this.loadListener = loadListener
        recyclerView?.setLoadListener(loadListener)
    }

}
