package com.telbenex.main.share.activities

import com.telbenex.main.common.dtos.ComResponse

import unnamed.ActionCallback

/**
 * The response is ignored, so the UI never waits on or reacts to the share report.
 */
class SongShareSuccessHandler : ActionCallback<ComResponse<List<String>>> {

    override fun call(response: ComResponse<List<String>>?) {
        onShareSuccess(response)
    }

    private fun onShareSuccess(response: ComResponse<List<String>>?) {
    }

}
