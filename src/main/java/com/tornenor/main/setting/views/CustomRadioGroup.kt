/*
 * A LinearLayout that acts as a radio group for every Checkable view among its children, even
 * inside nested layouts. Clicking one item unchecks all the others. Based on the item's tag, it
 * then either checks the item or toggles it off, and reports the index and current tag to the
 * listener. setCheckedByTag goes through the same path via performClick.
 */
package com.tornenor.main.setting.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.LinearLayout

class CustomRadioGroup : LinearLayout {

    /**
     * Registered Checkable views in the order they were added. The index passed to the listener is
     * a position in this list, not in the layout.
     */
    private val items = ArrayList<View>()
    private var checkItemListener: OnCheckItemListener? = null
    /**
     * Tag string of the checked item, or empty when none is checked. A click on an untagged view
     * leaves it unchanged.
     */
    private var checkedTag = ""
    private var mustSelected = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The other addView overloads funnel into this one, so children inflated from XML are bound
     * too. A nested group is only scanned for the children it holds at that moment.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        bindChild(child)
    }

    private fun bindChild(view: View) {
        if (view is Checkable) {
            //如果是checkable，add进list，并监听
            items.add(view)
            view.setOnClickListener(object : View.OnClickListener {
                // When no listener is set, the clicked item keeps its state, but every other item
                // is still unchecked.
                override fun onClick(view: View) {
                    val size = items.size
                    for (i in 0 until size) {
                        val checkable = items[i] as Checkable
                        if (checkable === view) {
                            if (checkItemListener != null) {
                                if (view.tag != null) {
                                    val s = view.tag.toString()
                                    // Example with tags "1" and "2": a first click on "1" checks
                                    // it and reports (0, "1"). A second click unchecks it and
                                    // reports (0, ""), unless mustSelected is set; then it stays
                                    // checked and reports (0, "1").
                                    if (checkedTag == s) {
                                        if (!mustSelected) {
                                            checkable.isChecked = false
                                            checkedTag = ""
                                        }
                                    } else {
                                        checkable.isChecked = true
                                        checkedTag = s
                                    }
                                    checkItemListener!!.onCheckItem(i, checkedTag)
                                } else {
                                    checkable.isChecked = true
                                    checkItemListener!!.onCheckItem(i, "")
                                }
                            }
                        } else {
                            checkable.isChecked = false
                        }
                    }
                }
            })
        } else if (view is ViewGroup) {
            //如果是ViewGroup，递归bindChild
            bindChildren(view)
        }
    }

    private fun bindChildren(group: ViewGroup) {
        val childCount = group.childCount
        for (i in 0..childCount - 1) {
            val childAt = group.getChildAt(i)
            bindChild(childAt)
        }
    }

    fun setOnCheckItemListener(mListener: OnCheckItemListener) {
        this.checkItemListener = mListener
    }

    /**
     * Matches on the tag's string form and clicks the first hit, so the toggle rules apply.
     * Passing the tag that is already checked clears it unless mustSelected is set.
     */
    fun setCheckedByTag(tag: Int) {
        for (view in items) {
            val s = tag.toString()
            if (s == view.tag.toString()) {
                view.performClick()
                break
            }
        }
    }

    fun setMustSelected(pMustSelected: Boolean) {
        mustSelected = pMustSelected
    }

    interface OnCheckItemListener {
        fun onCheckItem(index: Int, tag: String)
    }

}
