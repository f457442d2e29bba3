/*
 * No-op listener handed to the card animation in CreateShareActivity.
 */
package com.telbenex.main.share.activities

import com.telbenex.main.share.views.StrokeCardView

class EmptyCardCallback : StrokeCardView.AnimationEndListener {

    override fun onEnd() {
    }

}
