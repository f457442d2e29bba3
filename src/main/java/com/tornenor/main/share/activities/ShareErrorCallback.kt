package com.tornenor.main.share.activities

import rx.functions.Action1

internal class ShareErrorCallback<T> : Action1<Throwable?> {

    /**
     * The error is dropped, since onError does nothing.
     */
    override fun call(throwable: Throwable?) {
        onError(throwable)
    }

    fun onError(throwable: Throwable?) {

    }

    companion object {

        val instance = ShareErrorCallback<Any>()
    }
}
