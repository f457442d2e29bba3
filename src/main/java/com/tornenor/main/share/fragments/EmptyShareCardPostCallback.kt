/*
 * No-op finish listener passed to the long animation started in initData.
 */
package com.tornenor.main.share.fragments

import com.tornenor.main.share.views.StrokeCardView

internal object EmptyShareCardPostCallback : StrokeCardView.OnAnimationFinishedListener {
    override fun onFinished() {
    }
}
