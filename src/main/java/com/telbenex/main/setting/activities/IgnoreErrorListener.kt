package com.telbenex.main.setting.activities

import unnamed.bio

/**
 * Error callback that discards every throwable, so callers see no failure.
 */
internal object IgnoreErrorListener : bio<Throwable?> {

    override fun call(error: Throwable?) {
        ignoreError(error)
    }

    fun ignoreError(error: Throwable?) {}
}
