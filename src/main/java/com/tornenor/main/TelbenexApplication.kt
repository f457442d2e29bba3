package com.tornenor.main

import android.app.Application
import com.liulishuo.filedownloader.FileDownloader

/**
 * The app's Application. It keeps itself as the process-wide context that AppContext hands out
 * and sets up the downloader.
 */
class TelbenexApplication : Application() {

    companion object {
        private lateinit var instance: TelbenexApplication

        fun getInstance(): TelbenexApplication = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        FileDownloader.setup(this)
    }
}
