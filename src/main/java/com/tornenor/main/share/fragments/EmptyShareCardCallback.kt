/*
 * Animation-finished listener that does nothing, for a run with no follow-up.
 */
package com.tornenor.main.share.fragments

import com.tornenor.main.share.views.StrokeCardView

internal object EmptyShareCardCallback : StrokeCardView.OnAnimationFinishedListener {
    override fun onFinished() {
    }
}
