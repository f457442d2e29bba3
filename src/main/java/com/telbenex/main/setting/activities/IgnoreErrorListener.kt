/*
 * An RxJava error callback singleton that accepts any Throwable, including null, and does nothing.
 */
package com.telbenex.main.setting.activities

import rx.functions.Action1

internal object IgnoreErrorListener : Action1<Throwable?> {

    override fun call(error: Throwable?) {
        ignoreError(error)
    }

    fun ignoreError(error: Throwable?) {}
}
