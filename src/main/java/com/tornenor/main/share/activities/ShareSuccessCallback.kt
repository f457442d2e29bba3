package com.tornenor.main.share.activities

import unnamed.BaseResponse
import unnamed.bxt

internal class ShareSuccessCallback<T> : bxt<Any?> {

    /**
     * The cast checks only for BaseResponse. The List<String> element type is not verified.
     * onSuccess discards the response.
     */
    override fun call(baseResponse: Any?) {
        onSuccess(baseResponse as BaseResponse<List<String>>?)
    }

    fun onSuccess(response: BaseResponse<List<String>>?) {

    }

    companion object {

        val instance = ShareSuccessCallback<Any>()
    }
}
