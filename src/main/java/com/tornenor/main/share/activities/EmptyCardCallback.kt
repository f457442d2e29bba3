/*
 * Animation listener with an empty onFinished, shared as one instance.
 */
package com.tornenor.main.share.activities

import com.tornenor.main.share.views.StrokeCardView

internal class EmptyCardCallback : StrokeCardView.OnAnimationFinishedListener {

    override fun onFinished() {

    }

    companion object {

        val instance = EmptyCardCallback()
    }

}
