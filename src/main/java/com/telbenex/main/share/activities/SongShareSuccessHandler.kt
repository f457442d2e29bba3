/*
 * Success callback for the song-share request: the nullable response of strings is passed to a
 * private method that takes no action.
 */
package com.telbenex.main.share.activities

import com.telbenex.main.common.dtos.ComResponse

import rx.functions.Action1

class SongShareSuccessHandler : Action1<ComResponse<List<String>>> {

    override fun call(response: ComResponse<List<String>>?) {
        onShareSuccess(response)
    }

    private fun onShareSuccess(response: ComResponse<List<String>>?) {
    }

}
