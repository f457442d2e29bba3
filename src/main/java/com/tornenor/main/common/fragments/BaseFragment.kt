/*
 * Base fragment that inflates the layout from getLayoutId once and hands the same root view back
 * on later onCreateView calls. It runs initData the first time a view is created while the
 * viewCreated flag is false. The flag is only ever set here; subclasses clear it through
 * setViewCreated so that initData runs again for the next view.
 */
package com.tornenor.main.common.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseFragment : Fragment() {

    private var viewCreated = false

	fun setViewCreated(isCreated:Boolean){
		this.viewCreated = isCreated
	}
	fun isViewCreated() = viewCreated

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(getLayoutId(), inflater, container)
    }

    // Reuses the cached root view, detaching it from its old parent, or inflates it on first use
    protected fun inflateRootView(layoutId: Int, inflater: LayoutInflater?, group: ViewGroup?) : View? {
        // A cached view may still be attached to the container from the previous view lifecycle,
        // and adding a view that already has a parent throws, so it is detached first.
        if (rootView != null) {
            if (rootView?.parent != null) {
                (rootView?.parent as ViewGroup).removeView(rootView)
            }
        } else {
            rootView = inflater?.inflate(layoutId, group, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            initData()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    abstract fun getLayoutId(): Int

    abstract fun initData()

}
