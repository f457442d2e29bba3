/*
 * Error callback for the song-share request; failures are received and dropped.
 */
package com.telbenex.main.share.activities

import rx.functions.Action1

class SongShareErrorHandler : Action1<Throwable> {

    override fun call(e: Throwable?) {
        onShareError(e)
    }

    private fun onShareError(e: Throwable?) {

    }

}
