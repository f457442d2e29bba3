/*
 * Hosts a collection or upload song list that the user can flip between two child list fragments,
 * created by createFragment with viewType 0 and 1. initView reads the arguments written by create
 * and wires the radio group and the random-play button, and loadData then adds child 0. Child 1 is
 * created only the first time the second button is checked; after that each check hides one child
 * and shows the other. fragments and currentIndex are shared by every handler, and setListStyle
 * and reloadChildren reach whichever children exist so far.
 */
package com.tornenor.main.setting.fragment

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.View
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseLazyLoadFragment
import com.tornenor.main.setting.views.CustomRadioGroup
import kotlinx.android.synthetic.main.fragment_switch.*
import unnamed.BaseClickListener
import unnamed.PrefKeys
import unnamed.UserSessionManager

/**
 * 带切换模式的在线列表，如我的收藏、我的上传
 */
class SwitchRecyclerFragment : BaseLazyLoadFragment() {

    /**
     * 用户标示
     */
    private var userId: String = ""
    /**
     * Read in initView from the PrefKeys.userSex argument and passed to every child created
     * afterwards.
     */
    private var listStyle: Int = 1
    /**
     * 来源类型
     */
    private var type: Int = 1

    /**
     * Index into fragments of the child last shown, used by the random-play button.
     */
    private var currentIndex = 0;

    override fun getLayoutId(): Int = R.layout.fragment_switch

    /**
     * Slot 0 is the first child, filled in loadData; slot 1 stays null until the second button is
     * first checked.
     */
    private val fragments = arrayOfNulls<CommonRecyclerFragment>(2)

    protected override fun initView() {
        userId = arguments?.getString(PrefKeys.userId) ?: ""
        listStyle = arguments?.getInt(PrefKeys.userSex) ?: 1
        type = arguments?.getInt(PrefKeys.type) ?: 1

        // Button 1 goes through showGridFragment only while slot 1 is empty, because switchTo
        // leaves that slot alone.
        crbSwitchType.setOnCheckItemListener(object : CustomRadioGroup.OnCheckItemListener{
            override fun onCheckItem(button: Int, tag: String) {
                if (button == 0) {
                    switchTo(0)
                } else {
                    if (fragments[1] == null) {
                        showGridFragment()
                    } else {
                        switchTo(1)
                    }
                }
            }

        })

        //当为当前用户时，才显示随机播放
        if (userId.isBlank() || userId == UserSessionManager.getUserId()) {
            btnRandomPlay.visibility = android.view.View.VISIBLE //可以显示
            btnRandomPlay.setOnClickListener(object : BaseClickListener() {
                override fun onViewClick(v: View) {
                    // Targets whichever child is visible; the safe call does nothing if that slot
                    // is still empty.
                    fragments[currentIndex]?.fetchRandomSongs()
                }
            })
        } else {
            btnRandomPlay.visibility = android.view.View.GONE
        }
    }

    protected override fun loadData() {
        addFirstFragment()
    }

    /**
     * Every transaction here is added to the back stack, so Back undoes the last add or switch.
     */
    private fun addFirstFragment() {
        fragments[0] = createFragment(type, 0)
        childFragmentManager.beginTransaction().apply {
            add(R.id.layoutContainer, fragments[0]!!, "CollectCommonRecyclerFragment_0")
            show(fragments[0]!!)
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            addToBackStack("addLinear")
            commit()
            // Set right away, even though commit() applies the transaction later.
            currentIndex = 0
        }
    }

    private fun showGridFragment() {
        childFragmentManager.beginTransaction().apply {
            if (fragments[1] == null) {
                fragments[1] = createFragment(type, 1)
                add(R.id.layoutContainer, fragments[1]!!, "CollectCommonRecyclerFragment_1")
            }
            // Needs slot 0, so loadData must have run first.
            hide(fragments[0]!!)
            show(fragments[1]!!)
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            addToBackStack("addGrid")
            commit()
            currentIndex = 1
        }
    }

    private fun switchTo(viewType: Int) {
        childFragmentManager.beginTransaction().apply {
            // Picks the other slot, e.g. viewType 0 gives |0 - 1| = 1 and viewType 1 gives 0.
            val hideIndex = Math.abs(viewType - 1)
            // When the other child is missing, the transaction is never committed and currentIndex
            // stays as it was.
            if (fragments[hideIndex] != null) {
                hide(fragments[hideIndex]!!)
                show(fragments[viewType]!!)
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                addToBackStack("switch")
                commit()
                currentIndex = viewType
            }
        }
    }

    /**
     * flag 1 builds a collection list and 2 an upload list; any other value throws.
     */
    private fun createFragment(flag: Int, viewType: Int): CommonRecyclerFragment {
        return when (flag) {
        //1为收藏，2为上传
            1 -> CollectionRecyclerFragment.newInstance(userId, viewType, listStyle)
            2 -> UpLoadRecyclerFragment.create(userId, viewType, listStyle)
            else -> throw IllegalArgumentException("CommonRecyclerFragment type may not be 1 or 2")
        }

    }

    /**
     * Children created later get the new value from createFragment.
     */
    fun setListStyle(flag: Int) {
        if (listStyle != flag) {
            listStyle = flag
            fragments.forEach {
                it?.setListStyle(listStyle)
            }
        }
    }


    fun reloadChildren() {
        fragments.forEach {
            it?.reload()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Bundle keys match the ones read back in initView; sex ends up as listStyle.
         */
        fun create(otherUserId: String, sex: Int, type: Int): SwitchRecyclerFragment {
            val item: SwitchRecyclerFragment = SwitchRecyclerFragment()
            val bundle: Bundle = Bundle()
            bundle.putString(PrefKeys.userId, otherUserId)
            bundle.putInt(PrefKeys.userSex, sex)
            bundle.putInt(PrefKeys.type, type)
            item.arguments = bundle
            return item
        }
    }
}
