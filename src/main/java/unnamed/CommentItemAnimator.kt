/*
 * Default item animations, except that change animations are turned off.
 */
package unnamed

import android.support.v7.widget.DefaultItemAnimator

/**
 * The comment and result lists' animator: a like redraws its row in place, without a crossfade.
 */
class CommentItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
