package com.tornenor.main.share.activities

import unnamed.TypedResponse
import rx.functions.Action1

internal class ShareSuccessCallback<T> : Action1<Any?> {

    /**
     * The cast checks only for TypedResponse. The List<String> element type is not verified.
     * onSuccess discards the response.
     */
    override fun call(baseResponse: Any?) {
        onSuccess(baseResponse as TypedResponse<List<String>>?)
    }

    fun onSuccess(response: TypedResponse<List<String>>?) {

    }

    companion object {

        val instance = ShareSuccessCallback<Any>()
    }
}
