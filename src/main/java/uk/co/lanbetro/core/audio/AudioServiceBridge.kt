/*
 * Binds a fragment's activity to AudioService, starting it as well so the service can keep running
 * after unbind. The connection stores the bound instance and runs the optional callback once on
 * the first connection, then drops it. onFragmentStart and onFragmentStop are meant to be paired,
 * because unbinding requires an earlier bind.
 */
package uk.co.lanbetro.core.audio

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

class AudioServiceBridge {
    var boundService: AudioService? = null
    private var onConnected: (() -> Unit)? = null

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as AudioService.AudioServiceBinder
            // Stays null until the first connection, so callers should wait for the callback
            // before using it.
            boundService = binder.service
            onConnected?.invoke()
            onConnected = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            boundService = null
            onConnected = null
        }
    }

    fun onFragmentStart(activity: Activity?, onConnected: (() -> Unit)? = null) {
        activity ?: return
        this.onConnected = onConnected
        val intent = Intent(activity, AudioService::class.java)
        activity.startService(intent)
        activity.bindService(
            intent,
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    fun onFragmentStop(activity: Activity?) {
        activity?.unbindService(connection)
    }
}
