/*
 * Defers loadData until the fragment both has a view and is visible to the user, and loads at most
 * once per view; onDestroyView clears both flags so the next view loads again.
 */
package com.tornenor.main.common.fragments

abstract class BaseLazyLoadFragment : BaseFragment() {

    private var dataLoaded = false

    override fun initData() {
        initView()
        checkLoad()
    }

    override fun setUserVisibleHint(isVisibleToUser:Boolean){
        super.setUserVisibleHint(isVisibleToUser)
        checkLoad()
    }

    override fun onDestroyView() {
        super.onDestroyView()
	    this.setViewCreated(false)
	    this.dataLoaded = false
    }

	/**
	 * For example, a visibility hint of true that arrives before the view exists returns here;
	 * initData later calls checkLoad again and the load happens then.
	 */
	private fun checkLoad(){
		if(!isViewCreated()){
			return
		}

		if(userVisibleHint){
			if(!dataLoaded){
				loadData()
				dataLoaded = true
			}
		}
		else {
			if(dataLoaded){
				onUserInvisible()
			}
		}

	}

	protected abstract fun initView()
	protected abstract fun loadData()

	protected fun onUserInvisible(){

	}
}
