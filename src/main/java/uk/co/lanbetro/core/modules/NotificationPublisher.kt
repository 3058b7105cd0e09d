/*
 * Posts the Notification carried by a scheduled alarm broadcast, using the id carried beside it;
 * the companion keys must match those used by the scheduler.
 */
package uk.co.lanbetro.core.modules

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import trikita.log.Log

class NotificationPublisher : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("Broadcast received")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION)
        // A missing id extra falls back to 0.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification)
    }

    companion object {
        val NOTIFICATION_ID = "notification_id"
        val NOTIFICATION = "notification"
    }
}
