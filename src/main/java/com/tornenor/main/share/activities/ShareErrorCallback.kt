package com.tornenor.main.share.activities

import rx.functions.Action1

internal class ShareErrorCallback<T> : Action1<Throwable?> {

    /**
     * The error is cast to Throwable and dropped, since onError does nothing.
     */
    override fun call(throwable: Throwable?) {
        onError(throwable as Throwable?)
    }

    fun onError(throwable: Throwable?) {

    }

    companion object {

        val instance = ShareErrorCallback<Any>()
    }
}
