/*
 * Schedules local notifications shortly before daily times set in the Theme, but only when the
 * device is within a set distance of a set point. setupCountdown first cancels earlier alarms,
 * then checks configuration, the enabled flag and proximity. For each of today's times it
 * subtracts the lead time and schedules an alarm when the result falls between now and a
 * configured horizon. Each alarm is a broadcast to NotificationPublisher that carries a prebuilt
 * Notification, and its request code lets cancelNotifications find it again on the next call.
 */
package uk.co.lanbetro.core.modules

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

class LocationCountdownNotifier(private val context: Context, private val currentLocation: Location?) {
    private val NOTIFICATION_ID = 10

    fun setupCountdown() {
        // Cancelling before any check means that disabling the module, or moving out of range,
        // also clears alarms that are already pending.
        cancelNotifications()
        if (!Theme.getInstance().has("modules.location_countdown_notifier")) {
            // Not configured, ignore
            return
        }
        if (!Theme.getInstance().getBoolean("modules.location_countdown_notifier.enabled")) {
            Log.d("Countdown notifier not enabled")
            return
        }
        if (!isUserCloseEnough()) {
            Log.d("User is not close enough to schedule a notification")
            return
        }

        val notificationTimes = nextTimesForToday()
        val now = Date()
        // The setting is in minutes, so a value of 120 puts the horizon 7,200,000 ms after now.
        val maxTimeBeforeNotificationMs = now.time + Theme.getInstance().getInt("modules.location_countdown_notifier.max_time_before_notification") * 60 * 1000
        val latestNotificationTime = Date(maxTimeBeforeNotificationMs)
        val notifyBeforeMs = notifyBeforeMins() * 60 * 1000
        var counter = 0
        notificationTimes.forEach {
            val time = it.keys.first()
            // Each map holds exactly one entry, from the configured time string to its date today.
            val actualTime = it[time]!!
            val notificationTime = Date(actualTime.time - notifyBeforeMs)
            // With "18:30" and a 15-minute lead, the notification time is 18:15. It is scheduled
            // only if 18:15 is strictly after now and strictly before the horizon.
            if (notificationTime.after(now) && notificationTime.before(latestNotificationTime)) {
                Log.d("Scheduling notification for $notificationTime at $time")
                // counter rises only for scheduled times, so indices run 0, 1, 2 and so on, giving
                // request codes 10, 11, 12.
                scheduleNotification(notificationTime, time, counter++)
            }
        }
        // This logs only when no times are configured for today, not when every time was filtered
        // out.
        if (notificationTimes.isEmpty()) {
            Log.d("No notifications to schedule")
        }
    }

    private fun scheduleNotification(date: Date, timeString: String, notificationIndex: Int) {
        val url = URI.create("wt://place/" + Theme.getInstance().getString("modules.location_countdown_notifier.bundle"))
        val intent = buildIntentFromUrl(context, url, null)
        // If the place URL gives no intent, the notification is skipped, but counter has already
        // advanced.
        if (intent == null) {
            return
        }

        var message = Theme.getInstance().getString("modules.location_countdown_notifier.message")
        // %TIME% is replaced by the raw configured string, for example "18:30".
        message = message.replace("%TIME%", timeString)

        // From Android O a notification is shown only on a channel.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.createNotificationChannel(context, "countdown") else ""
        val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(Theme.getInstance().getString("modules.location_countdown_notifier.title"))
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_place_notification)
        if (Theme.getInstance().has("modules.location_countdown_notifier.sound")) {
            builder.setSound(getNotificationSoundUri())
        }
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(PlaceActivity::class.java)
        stackBuilder.addNextIntent(intent)
        // From API 31 a pending intent must say whether it is mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        builder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_ID, flags))
        val notification = builder.build()

        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        // A distinct notification id per index keeps several notifications from replacing one
        // another.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, NOTIFICATION_ID + notificationIndex)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)
        // PendingIntent matching ignores extras, so this request code alone lets
        // cancelNotifications find the alarm with a bare intent.
        val pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + notificationIndex, notificationIntent,
            flags)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP uses wall-clock time and wakes the device, and set delivers inexactly on
        // newer Android versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
    }

    private fun getNotificationSoundUri(): Uri {
        val rawName = Theme.getInstance().getString("modules.location_countdown_notifier.sound")
        // rawName is a raw resource name without extension, and getIdentifier returns 0 when no
        // such resource exists.
        val resourceId = context.resources.getIdentifier(rawName, "raw", context.packageName)
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + resourceId)
    }


    private fun cancelNotifications() {
        // The inclusive range covers indices 0 to 10, which are request codes 10 to 20.
        for (index in 0..10) {
            val intent = Intent(context, NotificationPublisher::class.java)
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getBroadcast(context,NOTIFICATION_ID + index, intent, PendingIntent.FLAG_IMMUTABLE)
                else PendingIntent.getBroadcast(context,NOTIFICATION_ID + index, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }
    }

    private fun notifyBeforeMins(): Int {
        return Theme.getInstance().getInt("modules.location_countdown_notifier.notify_before")
    }


    private fun nextTimesForToday(): List<HashMap<String, Date?>> {
        val now = Date()
        // Locale.UK keeps day names in English whatever the device language, so the key ends in a
        // name such as "monday".
        val day = SimpleDateFormat("EEEE", Locale.UK).format(now).lowercase()
        val key = "modules.location_countdown_notifier.times.$day"
        if (Theme.getInstance().has(key)) {
            // Each entry is expected in "HH:mm" form.
            val daySchedule = Theme.getInstance().getList(key, String::class.java)
            val schedule: MutableList<HashMap<String, Date?>> = mutableListOf()
            daySchedule.forEach {
                val time = it
                val date = dateFor(now, time)
                schedule.add(hashMapOf(time to date))
            }
            return schedule
        } else
            return listOf()
    }

    /**
     * For example, "18:30" becomes today at 18:30:00, while the milliseconds of date are kept. A
     * string without a colon or with a non-number throws.
     */
    private fun dateFor(date: Date, timeString: String): Date {
        val timeComponents = timeString.split(":")
        val time: MutableList<Int> = mutableListOf()
        timeComponents.forEach {
            time.add(Integer.parseInt(it))
        }
        val dateCalendar = Calendar.getInstance()
        dateCalendar.time = date
        // Calendar is lenient by default, so an hour such as 25 rolls over into the next day.
        dateCalendar.set(Calendar.HOUR_OF_DAY, time.get(0))
        dateCalendar.set(Calendar.MINUTE, time.get(1))
        dateCalendar.set(Calendar.SECOND, 0)
        return dateCalendar.time
    }

    private fun isUserCloseEnough(): Boolean {
        // With no location the user is never close enough, so nothing is scheduled after the
        // earlier cancel.
        if (currentLocation == null) {
            return false
        }
        val locationPoint = Location("")
        locationPoint.latitude = Theme.getInstance().getDouble("modules.location_countdown_notifier.latitude")
        locationPoint.longitude = Theme.getInstance().getDouble("modules.location_countdown_notifier.longitude")
        val maxDistance = Theme.getInstance().getDouble("modules.location_countdown_notifier.max_distance")
        val distance = currentLocation.distanceTo(locationPoint)
        Log.d("User is " + distance + "m from required location")
        // distanceTo is in metres, and a distance equal to the maximum counts as too far.
        return distance < maxDistance
    }
}
