package com.telbenex.main.share.activities

import unnamed.ActionCallback

/**
 * Takes the stream's error so the share request's failure goes to this empty handler instead of
 * being thrown.
 */
class SongShareErrorHandler : ActionCallback<Throwable> {

    override fun call(e: Throwable?) {
        onShareError(e)
    }

    private fun onShareError(e: Throwable?) {

    }

}
