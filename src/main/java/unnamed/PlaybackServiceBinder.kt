/*
 * Binds to the local PlaybackService and exposes it along with its position and duration. start
 * binds with BIND_AUTO_CREATE. Once connected, the callback gives the service its listener and
 * play source, registers it with AppHelper and posts a PlayPageTypeBox event. stop unbinds only
 * while a bind is recorded. Until the connection arrives, or after a disconnect, service is null
 * and both readings return 0.
 */
package unnamed

import org.greenrobot.eventbus.EventBus

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.tornenor.main.player.PlaybackService

class PlaybackServiceBinder(private val context: Context, playPageType: PlaySource) {

    private var playbackListener: ItemEventListener? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects the in-process LocalBinder, so a binder of any other type would
            // throw ClassCastException.
            this@PlaybackServiceBinder.service = (service as PlaybackService.LocalBinder).service
            this@PlaybackServiceBinder.service?.setCallback(playbackListener)
            this@PlaybackServiceBinder.service?.setCurrentKey(playPageType)
            AppHelper.get().setPlayService(this@PlaybackServiceBinder.service)
            EventBus.getDefault().post(PlayPageTypeBox(playPageType))
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Only service is cleared, and isBound stays true so that stop still unbinds.
            service = null
        }
    }

    var service: PlaybackService? = null
        private set
    var isBound = false
        private set

    fun start() {
        bindService()
    }

    fun stop() {
        if (isBound) {
            context.unbindService(connection)
            isBound = false
        }
    }

    private fun bindService() {
        context.bindService(Intent(context, PlaybackService::class.java), connection, Context.BIND_AUTO_CREATE)
        // isBound only records that bindService was called and stop has not unbound it since.
        // service stays null until onServiceConnected runs.
        isBound = true
    }

    val currentPosition: Int
        get() {
            return if (service != null) {
                service!!.position
            } else 0
        }

    /**
     * The current song's length in milliseconds, which the song card divides its position by.
     */
    val duration: Int
        get() {
            return if (service != null) {
                service!!.duration
            } else 0
        }
}
